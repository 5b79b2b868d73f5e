/*
 * Starts and stops the native AirPlay receiver and relays four of its playback events to one
 * ShairportListener. startShairport installs the callback object first, then passes the host name,
 * hardware address and port, and only then starts the receiver. mPlaying follows the last started,
 * paused or stopped event and is cleared by stopShairport. The listener and the flag are volatile
 * because they are written from the caller's thread and read on the receiver's thread.
 */
package com.quarinor.speaker.player.airplay;

import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.swig.Callback;
import com.quarinor.speaker.player.swig.Shairport;
import com.quarinor.speaker.player.swig.media_event_type;

/**
 * Runs the native AirPlay receiver through the swig classes and turns its prepared, started,
 * paused and stopped events into ShairportListener calls.
 */
public class ShairportWrapper {

    private static final String TAG = ShairportWrapper.class.getSimpleName();

    static {
        // ShairportJNI's natives must be linked before the swig classes initialize.
        System.loadLibrary("shairport");
    }

    public interface ShairportListener {
        int Prepared();

        int Stopped();

        int Playing();

        int Paused();
    }

    /**
     * A single instance, created with the wrapper, serves every start and stays referenced here
     * for the wrapper's lifetime.
     */
    private final Callback mCallback = new NotifyCallback();
    private volatile ShairportListener mShairportListener;
    private volatile boolean mPlaying;

    public void setShairportListener(ShairportListener listener) {
        mShairportListener = listener;
    }

    public void startShairport(ShairportConfiguration configuration) {
        // Installed before start_airplay so that events raised while the receiver starts already
        // find the callback.
        Shairport.setCallbackObject(mCallback);
        Shairport.set_airplay_hostname(configuration.getHostname());
        Shairport.set_airplay_hwAddr(configuration.getHwAddr());
        // The port is passed as decimal text, e.g. 5000 becomes "5000".
        Shairport.set_airplay_port(String.valueOf(configuration.getPort()));
        int ret = Shairport.start_airplay();
        Logger.i(TAG + " start_airplay: " + ret);
    }

    public void stopShairport() {
        int ret = Shairport.stop_airplay();
        // Cleared here whether or not the receiver reports a stopped event afterwards.
        mPlaying = false;
        Logger.i(TAG + " stop_airplay: " + ret);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Called by the receiver on its own thread; events other than these four are only logged. */
    private class NotifyCallback extends Callback {
        @Override
        public int airplay_notify_cb(int msg, int ext1, int ext2) {
            Logger.d(TAG + " airplay_notify_cb msg: " + msg + " ext1: " + ext1 + " ext2: " + ext2);
            // Read once, so one event uses one listener even if it is replaced meanwhile; with no
            // listener set, each event answers 0.
            ShairportListener listener = mShairportListener;
            if (msg == media_event_type.MEDIA_PREPARED.swigValue()) {
                return listener == null ? 0 : listener.Prepared();
            } else if (msg == media_event_type.MEDIA_STARTED.swigValue()) {
                // The flag is set before the listener runs, so isPlaying already returns true
                // inside Playing().
                mPlaying = true;
                return listener == null ? 0 : listener.Playing();
            } else if (msg == media_event_type.MEDIA_PAUSED.swigValue()) {
                mPlaying = false;
                return listener == null ? 0 : listener.Paused();
            } else if (msg == media_event_type.MEDIA_STOPPED.swigValue()) {
                mPlaying = false;
                return listener == null ? 0 : listener.Stopped();
            }
            return 0;
        }
    }
}
