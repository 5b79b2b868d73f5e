package com.quarinor.speaker.player.dlna.jni;

/**
 * The call-in of the native renderer engine: when a control point invokes an action, the engine
 * calls onActionReflection, which hands it to the listener set here.
 */
public class PlatinumReflection {

    // Actions from a control point (engine -> app). value/data per action:
    /** value: the transport URI, data: its DIDL-Lite metadata. */
    public static final int MEDIA_RENDER_CTL_MSG_SET_AV_URL = 0x100;
    public static final int MEDIA_RENDER_CTL_MSG_STOP = 0x101;
    public static final int MEDIA_RENDER_CTL_MSG_PLAY = 0x102;
    public static final int MEDIA_RENDER_CTL_MSG_PAUSE = 0x103;
    /** value: the target time "HH:MM:SS" (REL_TIME). */
    public static final int MEDIA_RENDER_CTL_MSG_SEEK = 0x104;
    /** The engine asks for the current position; the app answers with a position event. */
    public static final int MEDIA_RENDER_CTL_MSG_GET_POSITION = 0x105;

    // Events to control points (app -> engine, PlatinumJniProxy.responseGenaEvent).
    /** value: "HH:MM:SS". */
    public static final int MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_DURATION = 0x200;
    /** value: "HH:MM:SS". */
    public static final int MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_POSITION = 0x201;
    /** value: PLAYING, PAUSED_PLAYBACK, STOPPED or TRANSITIONING. */
    public static final int MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE = 0x202;
    /** The renderer took a URI: the engine stops searching for other devices. */
    public static final int MEDIA_RENDER_TOCONTRPOINT_STOP_DEVICE_DISCOVERY = 0x203;

    public static final String MEDIA_PLAYINGSTATE_PLAYING = "PLAYING";
    public static final String MEDIA_PLAYINGSTATE_PAUSE = "PAUSED_PLAYBACK";
    public static final String MEDIA_PLAYINGSTATE_STOP = "STOPPED";
    public static final String MEDIA_PLAYINGSTATE_TRANSTION = "TRANSITIONING";

    public interface ActionReflectionListener {
        void onActionInvoke(int cmd, String value, String data);
    }

    private static volatile ActionReflectionListener mActionReflectionListener;

    public static void setActionInvokeListener(ActionReflectionListener listener) {
        mActionReflectionListener = listener;
    }

    /** Called by the native engine on its own thread. */
    public static void onActionReflection(int cmd, String value, String data) {
        ActionReflectionListener listener = mActionReflectionListener;
        if (listener != null) {
            listener.onActionInvoke(cmd, value, data);
        }
    }
}
