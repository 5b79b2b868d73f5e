package com.quarinor.speaker.player.dlna.jni;

/**
 * The native UPnP media renderer engine. It calls back into PlatinumReflection.
 */
public class PlatinumJniProxy {

    static {
        System.loadLibrary("platinum-jni");
    }

    /** Starts the renderer under the friendly name and uuid; 0 on success. */
    public static native int startMediaRender(String friendName, String uuid);

    public static native int stopMediaRender();

    /** Sends an event (PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_*) to the control points. */
    public static native boolean responseGenaEvent(int cmd, String value, String data);
}
