/*
 * Stand-in for the native AirPlay receiver library behind swig/ShairportJNI: keeps the name,
 * hardware address and port it is given, whether it runs, the director callback and the
 * metadata structs. No RTSP server runs; the host plays the AirPlay sender through sendEvent,
 * which calls the registered callback as the native receiver does.
 */
package host;

import com.quarinor.speaker.player.swig.Callback;
import com.quarinor.speaker.player.swig.MetaData_t;
import com.quarinor.speaker.player.swig.ShairportJNI;
import com.quarinor.speaker.player.swig.media_event_type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(ShairportJNI.class)
public class ShadowShairportJNI {
    private static final int TITLE = 0, ARTIST = 1, ALBUM = 2, ARTWORK = 3, COMMENT = 4, GENRE = 5;

    /**
     * Handles for callbacks and structs share one counter that starts above zero, since SWIG
     * proxies treat a pointer of 0 as null.
     */
    private static final AtomicLong sNextPtr = new AtomicLong(0x1000);
    private static final Map<Long, String[]> sStructs = new ConcurrentHashMap<>();
    private static final String[] sMetadata = new String[6];
    private static volatile boolean sRunning;
    private static volatile String sHostname, sHwAddr, sPort;
    private static volatile Callback sCallback;

    @Implementation
    protected static void swig_module_init() {
    }

    // Event, error and info codes (the arrays of the media_*_type classes are in value order).
    @Implementation protected static int MEDIA_NOP_get() { return 0; }
    @Implementation protected static int MEDIA_PREPARED_get() { return 1; }
    @Implementation protected static int MEDIA_PLAYBACK_COMPLETE_get() { return 2; }
    @Implementation protected static int MEDIA_BUFFERING_UPDATE_get() { return 3; }
    @Implementation protected static int MEDIA_STARTED_get() { return 4; }
    @Implementation protected static int MEDIA_PAUSED_get() { return 5; }
    @Implementation protected static int MEDIA_STOPPED_get() { return 6; }
    @Implementation protected static int MEDIA_ERROR_get() { return 100; }
    @Implementation protected static int MEDIA_INFO_get() { return 200; }
    @Implementation protected static int MEDIA_ERROR_UNKNOWN_get() { return 1; }
    @Implementation protected static int MEDIA_ERROR_SERVER_DIED_get() { return 100; }
    @Implementation protected static int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK_get() { return 200; }
    @Implementation protected static int MEDIA_INFO_UNKNOWN_get() { return 0; }
    @Implementation protected static int MEDIA_INFO_CLIENT_CONNECTED_get() { return 1; }
    @Implementation protected static int MEDIA_INFO_CLIENT_DISCONNECTED_get() { return 2; }
    @Implementation protected static int MEDIA_INFO_BUFFERING_START_get() { return 3; }
    @Implementation protected static int MEDIA_INFO_BUFFERING_END_get() { return 4; }
    @Implementation protected static int MEDIA_INFO_NETWORK_BANDWIDTH_get() { return 5; }
    @Implementation protected static int MEDIA_INFO_METADATA_UPDATE_get() { return 6; }
    @Implementation protected static int MEDIA_INFO_VOLUME_CONFIG_get() { return 7; }

    @Implementation
    protected static int set_airplay_hostname(String apname) {
        sHostname = apname;
        return 0;
    }

    /** The native copies the name into the caller's buffer, which a Java String cannot take. */
    @Implementation
    protected static int get_airplay_hostname(String apname) {
        return sHostname == null ? -1 : 0;
    }

    @Implementation
    protected static int set_airplay_hwAddr(String hwAddrString) {
        sHwAddr = hwAddrString;
        return 0;
    }

    @Implementation
    protected static int set_airplay_port(String port) {
        sPort = port;
        return 0;
    }

    @Implementation
    protected static int start_airplay() {
        sRunning = true;
        return 0;
    }

    @Implementation
    protected static int stop_airplay() {
        sRunning = false;
        return 0;
    }

    // The director object: the native base implementation does nothing.
    @Implementation
    protected static long new_Callback() {
        return sNextPtr.getAndIncrement();
    }

    /**
     * Frees nothing in this stub, unlike SWIG's generated delete, which destroys the native
     * object; a callback handed to setCallbackObject stays registered afterwards.
     */
    @Implementation
    protected static void delete_Callback(long cPtr) {
    }

    /**
     * Empty in this stub, whereas SWIG's director_connect ties the native director to this Java
     * object; here only setCallbackObject decides which callback sendEvent reaches.
     */
    @Implementation
    protected static void Callback_director_connect(Callback callback, long cPtr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void Callback_change_ownership(Callback callback, long cPtr, boolean own) {
    }

    @Implementation
    protected static int Callback_airplay_notify_cb(long cPtr, Callback callback, int msg, int ext1, int ext2) {
        return 0;
    }

    @Implementation
    protected static int Callback_airplay_notify_cbSwigExplicitCallback(long cPtr, Callback callback, int msg, int ext1, int ext2) {
        return 0;
    }

    @Implementation
    protected static void setCallbackObject(long cPtr, Callback callback) {
        sCallback = callback;
    }

    // MetaData_t: each struct is six strings; get_metadata copies the current track's into it.
    @Implementation
    protected static long new_MetaData_t() {
        long ptr = sNextPtr.getAndIncrement();
        sStructs.put(ptr, new String[6]);
        return ptr;
    }

    @Implementation
    protected static void delete_MetaData_t(long cPtr) {
        sStructs.remove(cPtr);
    }

    @Implementation
    protected static int get_metadata(long cPtr, MetaData_t metaData) {
        String[] s = sStructs.get(cPtr);
        if (s == null) {
            return -1;
        }
        synchronized (sMetadata) {
            System.arraycopy(sMetadata, 0, s, 0, s.length);
        }
        return 0;
    }

    private static String get(long cPtr, int field) {
        String[] s = sStructs.get(cPtr);
        return s == null ? null : s[field];
    }

    private static void set(long cPtr, int field, String value) {
        String[] s = sStructs.get(cPtr);
        if (s != null) {
            s[field] = value;
        }
    }

    @Implementation protected static String MetaData_t_title_get(long p, MetaData_t m) { return get(p, TITLE); }
    @Implementation protected static void MetaData_t_title_set(long p, MetaData_t m, String v) { set(p, TITLE, v); }
    @Implementation protected static String MetaData_t_artist_get(long p, MetaData_t m) { return get(p, ARTIST); }
    @Implementation protected static void MetaData_t_artist_set(long p, MetaData_t m, String v) { set(p, ARTIST, v); }
    @Implementation protected static String MetaData_t_album_get(long p, MetaData_t m) { return get(p, ALBUM); }
    @Implementation protected static void MetaData_t_album_set(long p, MetaData_t m, String v) { set(p, ALBUM, v); }
    @Implementation protected static String MetaData_t_artwork_get(long p, MetaData_t m) { return get(p, ARTWORK); }
    @Implementation protected static void MetaData_t_artwork_set(long p, MetaData_t m, String v) { set(p, ARTWORK, v); }
    @Implementation protected static String MetaData_t_comment_get(long p, MetaData_t m) { return get(p, COMMENT); }
    @Implementation protected static void MetaData_t_comment_set(long p, MetaData_t m, String v) { set(p, COMMENT, v); }
    @Implementation protected static String MetaData_t_genre_get(long p, MetaData_t m) { return get(p, GENRE); }
    @Implementation protected static void MetaData_t_genre_set(long p, MetaData_t m, String v) { set(p, GENRE, v); }

    // ---- the AirPlay sender, for the host and tests ----

    /**
     * A sender's event, delivered to the registered callback as the native receiver does.
     * Returns false (nothing delivered) while the receiver is stopped or has no callback.
     */
    public static boolean sendEvent(media_event_type event) {
        return sendEvent(event, 0, 0);
    }

    public static boolean sendEvent(media_event_type event, int ext1, int ext2) {
        Callback callback = sCallback;
        if (!sRunning || callback == null) {
            return false;
        }
        ShairportJNI.SwigDirector_Callback_airplay_notify_cb(callback, event.swigValue(), ext1, ext2);
        return true;
    }

    /** The track the sender plays, as get_metadata reports it. */
    public static void setMetadata(String title, String artist, String album) {
        synchronized (sMetadata) {
            sMetadata[TITLE] = title;
            sMetadata[ARTIST] = artist;
            sMetadata[ALBUM] = album;
        }
    }

    public static boolean isRunning() {
        return sRunning;
    }

    public static String getHostname() {
        return sHostname;
    }

    public static String getHwAddr() {
        return sHwAddr;
    }

    public static String getPort() {
        return sPort;
    }
}
