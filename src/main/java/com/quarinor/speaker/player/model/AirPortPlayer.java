/*
 * A Player that receives AirPlay audio. It registers a network service through JmdnsWrapper and
 * runs the Shairport receiver through ShairportWrapper, both configured from one
 * ShairportConfiguration. startServer wires the listener, registers the service, then starts
 * Shairport. stopServer reverses this and is also reached through stop and destroy. start and
 * pause only log and return true, and Shairport state callbacks are forwarded to the registered
 * PlayerListener.
 */
package com.quarinor.speaker.player.model;

import android.content.Context;

import com.quarinor.speaker.player.airplay.JmdnsWrapper;
import com.quarinor.speaker.player.airplay.ShairportConfiguration;
import com.quarinor.speaker.player.airplay.ShairportWrapper;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.Constant;

public class AirPortPlayer extends AbsPlayer {

    private static final String TAG = AirPortPlayer.class.getSimpleName();

    private Context mContext;
    private JmdnsWrapper jmdnsWrapper;
    private ShairportWrapper shairportWrapper;
    /**
     * Built once with its own defaults; startServer reads host name, hardware address and port
     * from it on every start.
     */
    private ShairportConfiguration shairportConfiguration = new ShairportConfiguration();
    /**
     * The same listener instance is reused each time the server is started.
     */
    private ShairportListener shairportListener = new ShairportListener();


    public AirPortPlayer(Context context) {
        this.mContext = context;
        // Constructing the wrappers starts nothing; nothing is registered or received until
        // startServer runs.
        jmdnsWrapper = new JmdnsWrapper();
        shairportWrapper = new ShairportWrapper();
    }

    @Override
    public boolean start() {
        Logger.i(TAG + " easy cmd: start");
        return true;
    }

    @Override
    public boolean pause() {
        Logger.i(TAG + " easy cmd: pause");
        return true;
    }

    /**
     * Unlike pause, this shuts the service down, and start() does not bring it back; startServer
     * must be called again.
     */
    @Override
    public boolean stop() {
        Logger.i(TAG + " easy cmd: stop");
        stopServer();
        return true;
    }

    @Override
    public boolean isPlaying() {

        // Reflects Shairport's own state, so it is independent of the start and pause calls above.
        return shairportWrapper.isPlaying();
    }

    @Override
    public void startServer() {
        Logger.i(TAG + " easy cmd: startServer");

        // Set before Shairport starts so that state callbacks raised during startup reach this
        // player.
        shairportWrapper.setShairportListener(shairportListener);
        // Host name and hardware address are set first; registerService itself is given only the
        // port.
        jmdnsWrapper.setHostName(shairportConfiguration.getHostname());
        jmdnsWrapper.setHardwareAddressString(shairportConfiguration.getHwAddr());
        jmdnsWrapper.registerService(shairportConfiguration.getPort());
        shairportWrapper.startShairport(shairportConfiguration);
        Logger.i(TAG + " Launched RTSP service with config " + shairportConfiguration);

    }

    @Override
    public void stopServer() {
        Logger.i(TAG + " easy cmd: stopServer");
        // Shairport is stopped before the registered service is torn down.
        shairportWrapper.stopShairport();
        jmdnsWrapper.tearDown();
    }

    @Override
    public void destroy() {
        Logger.i(TAG + " easy cmd: destroy");
        // Destroy does the same as stopServer.
        stopServer();
    }


    /**
     * Maps Shairport callbacks to onMediaState codes: Playing 1, Paused 2, Prepared 3, Stopped 0.
     * Every callback returns 0.
     */
    private class ShairportListener implements ShairportWrapper.ShairportListener {
        /**
         * Each callback logs, then forwards a state with no extra data only when a listener is
         * registered; with none, the event is only logged.
         */
        @Override
        public int Prepared() {
            Logger.i(TAG + " Shairport callback Prepared");
            if (mPlayerListener != null) {
                mPlayerListener.onMediaState(AirPortPlayer.this, Constant.MEDIA_PREPARING, null);
            }
            return 0;
        }

        @Override
        public int Stopped() {
            Logger.i(TAG + " Shairport callback Stopped");
            if (mPlayerListener != null) {
                mPlayerListener.onMediaState(AirPortPlayer.this, Constant.MEDIA_STOPPED, null);
            }
            return 0;
        }

        @Override
        public int Playing() {
            Logger.i(TAG + " Shairport callback Playing");
            if (mPlayerListener != null) {
                mPlayerListener.onMediaState(AirPortPlayer.this, Constant.MEDIA_PLAYING, null);
            }
            return 0;
        }

        @Override
        public int Paused() {
            Logger.i(TAG + " Shairport callback Paused");
            if (mPlayerListener != null) {
                mPlayerListener.onMediaState(AirPortPlayer.this, Constant.MEDIA_PAUSED, null);
            }
            return 0;
        }
    }
}
