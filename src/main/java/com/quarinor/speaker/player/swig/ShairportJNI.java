/*
 * Declares the native methods behind the AirPlay binding: lifecycle and configuration calls, field
 * accessors for the metadata record, allocation and release of native objects, and getters that
 * return the native values of the media event, error and info codes. Pointer-taking methods also
 * take the owning Java object, which keeps it reachable while native code uses its pointer. The
 * class initializer runs swig_module_init before anything else here can be called, and native code
 * calls back into Java through the static SwigDirector method.
 */
package com.quarinor.speaker.player.swig;

public class ShairportJNI {
    /**
     * The SwigExplicitCallback variant is the one to call when the base native implementation is
     * wanted rather than a dispatch back into a Java override.
     */
    public static final native int Callback_airplay_notify_cb(long cPtr, Callback callback, int msg, int ext1, int ext2);

    public static final native int Callback_airplay_notify_cbSwigExplicitCallback(long cPtr, Callback callback, int msg, int ext1, int ext2);

    public static final native void Callback_change_ownership(Callback callback, long cPtr, boolean own);

    public static final native void Callback_director_connect(Callback callback, long cPtr, boolean memOwn, boolean weakGlobal);

    /**
     * Each code getter is read once by the media_*_type classes as they initialize, so their
     * constants carry the library's own numbers.
     */
    public static final native int MEDIA_BUFFERING_UPDATE_get();

    public static final native int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK_get();

    public static final native int MEDIA_ERROR_SERVER_DIED_get();

    public static final native int MEDIA_ERROR_UNKNOWN_get();

    public static final native int MEDIA_ERROR_get();

    public static final native int MEDIA_INFO_BUFFERING_END_get();

    public static final native int MEDIA_INFO_BUFFERING_START_get();

    public static final native int MEDIA_INFO_CLIENT_CONNECTED_get();

    public static final native int MEDIA_INFO_CLIENT_DISCONNECTED_get();

    public static final native int MEDIA_INFO_METADATA_UPDATE_get();

    public static final native int MEDIA_INFO_NETWORK_BANDWIDTH_get();

    public static final native int MEDIA_INFO_UNKNOWN_get();

    public static final native int MEDIA_INFO_VOLUME_CONFIG_get();

    public static final native int MEDIA_INFO_get();

    public static final native int MEDIA_NOP_get();

    public static final native int MEDIA_PAUSED_get();

    public static final native int MEDIA_PLAYBACK_COMPLETE_get();

    public static final native int MEDIA_PREPARED_get();

    public static final native int MEDIA_STARTED_get();

    public static final native int MEDIA_STOPPED_get();

    public static final native int META_MAX_LEN_get();

    public static final native String MetaData_t_album_get(long cPtr, MetaData_t metaData);

    public static final native void MetaData_t_album_set(long cPtr, MetaData_t metaData, String value);

    public static final native String MetaData_t_artist_get(long cPtr, MetaData_t metaData);

    public static final native void MetaData_t_artist_set(long cPtr, MetaData_t metaData, String value);

    public static final native String MetaData_t_artwork_get(long cPtr, MetaData_t metaData);

    public static final native void MetaData_t_artwork_set(long cPtr, MetaData_t metaData, String value);

    public static final native String MetaData_t_comment_get(long cPtr, MetaData_t metaData);

    public static final native void MetaData_t_comment_set(long cPtr, MetaData_t metaData, String value);

    public static final native String MetaData_t_genre_get(long cPtr, MetaData_t metaData);

    public static final native void MetaData_t_genre_set(long cPtr, MetaData_t metaData, String value);

    public static final native String MetaData_t_title_get(long cPtr, MetaData_t metaData);

    public static final native void MetaData_t_title_set(long cPtr, MetaData_t metaData, String value);

    public static final native void delete_Callback(long cPtr);

    public static final native void delete_MetaData_t(long cPtr);

    public static final native int get_airplay_hostname(String apname);

    public static final native int get_metadata(long cPtr, MetaData_t metaData);

    /**
     * Returns a raw pointer to a new native object; the MetaData_t constructor wraps such a
     * pointer as owned.
     */
    public static final native long new_Callback();

    public static final native long new_MetaData_t();

    public static final native void setCallbackObject(long cPtr, Callback callback);

    public static final native int set_airplay_hostname(String apname);

    public static final native int set_airplay_hwAddr(String hwAddrString);

    public static final native int set_airplay_port(String port);

    public static final native int start_airplay();

    public static final native int stop_airplay();

    /**
     * Because a native method runs here, the library that provides these symbols must be loaded
     * before this class is first touched, or class initialization fails with UnsatisfiedLinkError.
     */
    private static final native void swig_module_init();

    static {
        swig_module_init();
    }

    // Called from native code to dispatch to the Java callback
    public static int SwigDirector_Callback_airplay_notify_cb(Callback jself, int msg, int ext1, int ext2) {
        return jself.airplay_notify_cb(msg, ext1, ext2);
    }
}
