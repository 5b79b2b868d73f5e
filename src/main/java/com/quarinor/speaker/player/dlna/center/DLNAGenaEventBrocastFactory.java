/*
 * Carries renderer state to the control points in two steps. The static send methods wrap a
 * command code and a text value in an intent restricted to this app's package and broadcast it.
 * The receiver installed by registerBrocast forwards each such intent to
 * PlatinumJniProxy.responseGenaEvent with empty data. Events sent while no receiver is registered
 * therefore never reach the engine. Durations and positions are sent as "HH:MM:SS" text built by
 * formatTime.
 */
package com.quarinor.speaker.player.dlna.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quarinor.speaker.player.dlna.jni.PlatinumJniProxy;
import com.quarinor.speaker.player.dlna.jni.PlatinumReflection;
import com.quarinor.speaker.player.dlna.util.CommonLog;
import com.quarinor.speaker.player.dlna.util.LogFactory;

import java.util.Locale;

/**
 * Renderer events (GENA) for the control points: the static send methods broadcast them inside the
 * app, and the registered receiver hands them to the engine.
 */
public class DLNAGenaEventBrocastFactory {
    private static final CommonLog log = LogFactory.createLog();

    public static final String ACTION_GENA_EVENT = "com.quarinor.speaker.player.dlna.GENA_EVENT";
    private static final String EXTRA_CMD = "cmd";
    private static final String EXTRA_VALUE = "value";

    private final Context mContext;
    /**
     * Null while unregistered; the null checks make repeated register or unregister calls do
     * nothing.
     */
    private BroadcastReceiver mReceiver;

    public DLNAGenaEventBrocastFactory(Context context) {
        mContext = context;
    }

    public void registerBrocast() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing cmd reads as 0, which matches none of the PlatinumReflection event
                    // codes.
                    int cmd = intent.getIntExtra(EXTRA_CMD, 0);
                    String value = intent.getStringExtra(EXTRA_VALUE);
                    // Runs on the main thread, because the receiver is registered without a
                    // handler.
                    boolean ret = PlatinumJniProxy.responseGenaEvent(cmd, value, "");
                    log.i("responseGenaEvent cmd = " + cmd + ", value = " + value
                            + ", ret = " + ret);
                }
            };
            // Registered on the context given to the constructor, so unRegisterBrocast must be
            // called on this same object.
            mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_GENA_EVENT));
        }
    }

    public void unRegisterBrocast() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public static void sendPlayStateEvent(Context context) {
        sendEvent(context, PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE,
                PlatinumReflection.MEDIA_PLAYINGSTATE_PLAYING);
    }

    public static void sendPauseStateEvent(Context context) {
        sendEvent(context, PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE,
                PlatinumReflection.MEDIA_PLAYINGSTATE_PAUSE);
    }

    public static void sendStopStateEvent(Context context) {
        sendEvent(context, PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE,
                PlatinumReflection.MEDIA_PLAYINGSTATE_STOP);
    }

    public static void sendTranstionEvent(Context context) {
        sendEvent(context, PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE,
                PlatinumReflection.MEDIA_PLAYINGSTATE_TRANSTION);
    }

    /** duration in ms. */
    public static void sendDurationEvent(Context context, int duration) {
        sendEvent(context, PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_DURATION,
                formatTime(duration));
    }

    /** position in ms. */
    public static void sendSeekEvent(Context context, int position) {
        sendEvent(context, PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_POSITION,
                formatTime(position));
    }

    public static void sendStopDeviceDiscoveryEvent(Context context) {
        sendEvent(context, PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_STOP_DEVICE_DISCOVERY, "");
    }

    private static void sendEvent(Context context, int cmd, String value) {
        Intent intent = new Intent(ACTION_GENA_EVENT);
        // Restricting the intent to this package keeps the event inside the app, so only this
        // app's receivers get it.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_CMD, cmd);
        intent.putExtra(EXTRA_VALUE, value);
        context.sendBroadcast(intent);
    }

    /** ms as "HH:MM:SS"; an unknown (negative) time is 00:00:00. */
    private static String formatTime(int ms) {
        // A negative time is treated as 0. For example, 3725000 ms is 3725 s, and the format below
        // gives 01:02:05; hours above 99 print with more than two digits.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
