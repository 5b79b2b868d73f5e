/*
 * Turns the device into a Bluetooth speaker that accepts one A2DP source and drives that source's
 * playback with AVRCP pass-through key presses. Two volatile fields carry the state: the
 * connection state and the playing state. The public player calls (startServer, start, pause,
 * playPre, playNext, stop) move these into requested, unconfirmed states. A2DP sink broadcasts,
 * handled on EchoExecutor, confirm the changes and report them to mPlayerListener. The profile
 * proxies arrive asynchronously through onServiceConnected, and until the controller proxy is
 * bound, sendCommand does nothing. destroy needs both proxies still open and releases them
 * together with the receiver.
 */
package com.quarinor.speaker.player.model;

import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAvrcp;
import android.bluetooth.BluetoothAvrcpController;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quarinor.speaker.player.EchoExecutor;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.Constant;
import com.quarinor.speaker.player.util.Utils;

import java.util.List;

/**
 * Acts as its own ServiceListener, so both proxies requested in the constructor come back through
 * onServiceConnected and onServiceDisconnected.
 */
public class BluetoothPlayer extends AbsPlayer implements BluetoothProfile.ServiceListener {

    private final String TAG = BluetoothPlayer.class.getSimpleName();

    /**
     * Connection cycle: DISCONNECTED goes to CONNECTING in startServer, then to CONNECTED on an
     * A2DP connect broadcast, to DISCONNECTING in stop, and back to DISCONNECTED on the disconnect
     * broadcast for the adopted device.
     */
    private final static int DEVICE_DISCONNECTED = 0;
    private final static int DEVICE_CONNECTING = 1;
    private final static int DEVICE_CONNECTED = 2;
    private final static int DEVICE_DISCONNECTING = 3;

    /**
     * STARTING_PLAY and PAUSING_PLAY mean a key was sent but not yet confirmed. PLAYING is set
     * only by a PLAYING_STATE_CHANGED broadcast, and NO_PLAYING by a not-playing broadcast, a new
     * connection or a disconnect.
     */
    private final static int MEDIA_NO_PLAYING = 0;
    private final static int MEDIA_STARTING_PLAY = 1;
    private final static int MEDIA_PLAYING = 2;
    private final static int MEDIA_PAUSING_PLAY = 3;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothA2dpSink mA2dpSink;
    private BluetoothAvrcpController mAvrcpController;
    /**
     * Written both from the caller's thread and from EchoExecutor tasks, so volatile makes each
     * single write visible to the other side.
     */
    private volatile int mConnectState = DEVICE_DISCONNECTED;
    private volatile int mPlayingState = MEDIA_NO_PLAYING;

    /**
     * The one source adopted while CONNECTING. It is compared by equals() in every broadcast
     * handler, so other devices' events leave the state alone.
     */
    private BluetoothDevice mConnectedDevice;

    public BluetoothPlayer(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Profile ids: 11 is the AVRCP controller, 10 the A2DP sink
        mBluetoothAdapter.getProfileProxy(context, this, 11);
        mBluetoothAdapter.getProfileProxy(context, this, 10);
        registerA2dpReceiver();
    }

    @Override
    public boolean start() {
        Logger.i("BluetoothPlayer start ConnectState: " + ConnectStateToString(mConnectState) + " PlayingState: " +
                PlayingStateToString(mPlayingState));
        boolean result = false;
        // Returns true whenever connected, even when no key is sent. For example, with
        // mPlayingState MEDIA_PLAYING nothing changes and the result is still true.
        switch (mConnectState) {
            case DEVICE_CONNECTED:
                // STARTING_PLAY is left out because a play key is already pending for it.
                if (mPlayingState == MEDIA_PAUSING_PLAY || mPlayingState == MEDIA_NO_PLAYING) {
                    mPlayingState = MEDIA_STARTING_PLAY;
                    // AVRCP pass-through play
                    sendCommand(BluetoothAvrcp.PASSTHROUGH_ID_PLAY);
                }
                result = true;
                break;
            case DEVICE_DISCONNECTED:
            case DEVICE_CONNECTING:
            case DEVICE_DISCONNECTING:
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean pause() {
        Logger.i("BluetoothPlayer pause ConnectState: " + ConnectStateToString(mConnectState) + " PlayingState: " +
                PlayingStateToString(mPlayingState));
        boolean result = false;
        switch (mConnectState) {
            case DEVICE_CONNECTED:
                // A pause is sent only when play was requested or confirmed. From NO_PLAYING or
                // PAUSING_PLAY the call still returns true without sending anything.
                if (mPlayingState == MEDIA_STARTING_PLAY || mPlayingState == MEDIA_PLAYING) {
                    mPlayingState = MEDIA_PAUSING_PLAY;
                    // AVRCP pass-through pause
                    sendCommand(BluetoothAvrcp.PASSTHROUGH_ID_PAUSE);
                }
                result = true;
                break;
            case DEVICE_DISCONNECTED:
            case DEVICE_CONNECTING:
            case DEVICE_DISCONNECTING:
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean stop() {
        Logger.i("BluetoothPlayer stop ConnectState: " + ConnectStateToString(mConnectState) + " PlayingState: " +
                PlayingStateToString(mPlayingState));
        boolean result = false;
        switch (mConnectState) {
            // CONNECTING counts as well, so a server that was started but never received a phone
            // can be stopped. In that case mConnectedDevice is null and disconnectDevice only
            // sends the pause and resets the scan mode.
            case DEVICE_CONNECTING:
            case DEVICE_CONNECTED:
                disconnectDevice();
                // DISCONNECTED is never set here. Only the disconnect broadcast for
                // mConnectedDevice sets it, and startServer also accepts DISCONNECTING, so the
                // server can start again before that broadcast arrives.
                mConnectState = DEVICE_DISCONNECTING;
                mPlayingState = MEDIA_PAUSING_PLAY;
                result = true;
                break;
            case DEVICE_DISCONNECTED:
            case DEVICE_DISCONNECTING:
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean playPre(boolean startSelf) {
        Logger.i("BluetoothPlayer playPre ConnectState: " + ConnectStateToString(mConnectState) + " PlayingState: " +
                PlayingStateToString(mPlayingState));
        boolean result = false;
        // Sends the key in every playing state, unlike start() and pause(), and returns true
        // whenever connected.
        switch (mConnectState) {
            case DEVICE_CONNECTED:
                // As in start(), a phone not yet playing becomes MEDIA_PLAYING only when its
                // PLAYING_STATE_CHANGED broadcast arrives.
                mPlayingState = mPlayingState == MEDIA_PLAYING ? MEDIA_PLAYING : MEDIA_STARTING_PLAY;
                // AVRCP pass-through backward
                sendCommand(BluetoothAvrcp.PASSTHROUGH_ID_BACKWARD);
                result = true;
                break;
            case DEVICE_DISCONNECTED:
            case DEVICE_CONNECTING:
            case DEVICE_DISCONNECTING:
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean playNext(boolean startSelf) {
        Logger.i("BluetoothPlayer playNext ConnectState: " + ConnectStateToString(mConnectState) + " PlayingState: " +
                PlayingStateToString(mPlayingState));
        boolean result = false;
        switch (mConnectState) {
            case DEVICE_CONNECTED:
                // Example: from MEDIA_PAUSING_PLAY the state becomes MEDIA_STARTING_PLAY, so the
                // phone's next PLAYING broadcast is accepted and reported as MEDIA_PLAYING.
                mPlayingState = mPlayingState == MEDIA_PLAYING ? MEDIA_PLAYING : MEDIA_STARTING_PLAY;
                // AVRCP pass-through forward
                sendCommand(BluetoothAvrcp.PASSTHROUGH_ID_FORWARD);
                result = true;
                break;
            case DEVICE_DISCONNECTED:
            case DEVICE_CONNECTING:
            case DEVICE_DISCONNECTING:
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean isPlaying() {
        // Only a confirmed state counts, so STARTING_PLAY still reports false.
        return mPlayingState == MEDIA_PLAYING;
    }

    @Override
    public void startServer() {
        Logger.i("BluetoothPlayer startServer ConnectState: " + ConnectStateToString(mConnectState) + " PlayingState:"
                + " " + PlayingStateToString(mPlayingState));
        // Makes the adapter connectable and discoverable and waits in CONNECTING, so the next A2DP
        // connect broadcast is adopted. While CONNECTING or CONNECTED it does nothing.
        switch (mConnectState) {
            case DEVICE_DISCONNECTED:
            case DEVICE_DISCONNECTING:
                mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                mConnectState = DEVICE_CONNECTING;
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void stopServer() {
        Logger.i("BluetoothPlayer stopServer ConnectState: " + ConnectStateToString(mConnectState) + " PlayingState: "
                + PlayingStateToString(mPlayingState));
        // Same as stop() with its result dropped, but holds the instance lock, as destroy,
        // sendCommand and the proxy callbacks do.
        stop();
    }

    private void disconnectDevice() {
        Logger.i("BluetoothPlayer disconnectDevice.");
        // AVRCP pass-through pause, as pause() sends
        sendCommand(BluetoothAvrcp.PASSTHROUGH_ID_PAUSE);
        if (mConnectedDevice != null) {
            mA2dpSink.disconnect(mConnectedDevice);
        }

        // The speaker is hidden only in normal mode, and setScanMode is skipped when the scan mode
        // is already NONE.
        if (Utils.isSystemInNormalMode(mContext) && BluetoothAdapter.SCAN_MODE_NONE != mBluetoothAdapter.getScanMode
                ()) {
            Logger.i("BluetoothPlayerInNormalMode set SCAN_MODE_NONE");
            mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
        }
    }

    @Override
    public synchronized void destroy() {
        Logger.i("BluetoothPlayer destroy. ");
        // Runs first because disconnectDevice uses the proxies that the next two lines close.
        disconnectDevice();
        mBluetoothAdapter.closeProfileProxy(11, mAvrcpController);
        mBluetoothAdapter.closeProfileProxy(10, mA2dpSink);
        // Unregisters the receiver that the constructor registered, so the broadcast handlers stop
        // running after this.
        mContext.unregisterReceiver(mBlueToothReceiver);
    }

    private synchronized void sendCommand(int keyCode) {
        // Does nothing until the AVRCP controller proxy is bound. Holding the lock keeps
        // onServiceDisconnected from clearing the proxies in the middle of a send.
        if (null != mAvrcpController) {
            List<BluetoothDevice> devices = mAvrcpController.getConnectedDevices();
            // Falls back to the A2DP sink's connected devices when the controller lists none.
            if ((null == devices || devices.size() == 0) && null != mA2dpSink) {
                devices = mA2dpSink.getConnectedDevices();
            }

            // Every listed device gets the key, not only mConnectedDevice.
            for (BluetoothDevice device : devices) {
                Logger.i("BluetoothPlayer send command to device: " + keyCode + " " + device.getName() + " " + device
                        .getAddress());
                // key pressed, then released
                mAvrcpController.sendPassThroughCmd(device, keyCode, BluetoothAvrcp.PASSTHROUGH_STATE_PRESS);
                mAvrcpController.sendPassThroughCmd(device, keyCode, BluetoothAvrcp.PASSTHROUGH_STATE_RELEASE);
            }
        }
    }

    private void registerA2dpReceiver() {
        // Subscribes only to the A2DP sink connection-state and playing-state actions, which are
        // the two that onReceive hands on.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.a2dp.sink.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dp.sink.profile.action.PLAYING_STATE_CHANGED");
        mContext.registerReceiver(mBlueToothReceiver, filter);
    }

    private BroadcastReceiver mBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs on the thread that delivers the broadcast. The two A2DP handlers move their
            // state changes onto EchoExecutor.
            String action = intent.getAction();
            if (action.equals("android.bluetooth.a2dp.sink.profile.action.CONNECTION_STATE_CHANGED")) {
                processBluetoothA2dpConnectChanged(context, intent);
            } else if (action.equals("android.bluetooth.a2dp.sink.profile.action.PLAYING_STATE_CHANGED")) {
                processBluetoothA2dpPlayChanged(context, intent);
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice cachedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = cachedDevice.getName();
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE)) {
                    default:
                        break;
                }
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    default:
                        break;
                }
            }
        }
    };

    private void processBluetoothA2dpConnectChanged(final Context context, final Intent intent) {
        // Only STATE_CONNECTED and STATE_DISCONNECTED are handled. Intermediate profile states
        // fall to default and change nothing.
        int a2dpConnectState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        switch (a2dpConnectState) {

            case BluetoothProfile.STATE_CONNECTED:
                Logger.i("BluetoothPlayerBluetoothA2dp.STATE_CONNECTED.");
                EchoExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Logger.i("BluetoothPlayer device: " + bluetoothDevice.getName() + " connected");
                        Logger.i("BluetoothPlayer ConnectState: " + ConnectStateToString(mConnectState) +
                                " PlayingState: " + PlayingStateToString(mPlayingState));
                        // A connect is adopted only while CONNECTING. While CONNECTED, any other
                        // device is disconnected so that a single source stays active. While idle,
                        // the new link is dropped only in normal mode.
                        switch (mConnectState) {
                            case DEVICE_CONNECTING:
                                mConnectedDevice = bluetoothDevice;
                                // not yet playing: a restart's stop may have left MEDIA_PAUSING_PLAY
                                mPlayingState = MEDIA_NO_PLAYING;
                                // After a source is adopted, the speaker is hidden from new scans
                                // in normal mode.
                                if (Utils.isSystemInNormalMode(mContext)) {
                                    Logger.i("BluetoothPlayerInNormalMode set SCAN_MODE_NONE");
                                    mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
                                }
                                if (null != mPlayerListener) {
                                    // MEDIA_PREPARING is reported before mConnectState becomes
                                    // CONNECTED, so a listener that calls start() at once gets
                                    // false.
                                    mPlayerListener.onMediaState(BluetoothPlayer.this, Constant.MEDIA_PREPARING, null);
                                }
                                mConnectState = DEVICE_CONNECTED;
                                break;
                            case DEVICE_CONNECTED:
                                if (!bluetoothDevice.equals(mConnectedDevice)) {
                                    mA2dpSink.disconnect(bluetoothDevice);
                                }
                                break;
                            case DEVICE_DISCONNECTING:
                            case DEVICE_DISCONNECTED:
                                if (Utils.isSystemInNormalMode(mContext)) {
                                    mA2dpSink.disconnect(bluetoothDevice);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                Logger.i("BluetoothPlayerBluetoothA2dp.STATE_DISCONNECTED.");
                EchoExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Logger.i("BluetoothPlayer device: " + bluetoothDevice.getName() + " disconnected");
                        Logger.i("BluetoothPlayer ConnectState: " + ConnectStateToString(mConnectState) +
                                " PlayingState: " + PlayingStateToString(mPlayingState));
                        // A disconnect ends the session only for the adopted device. A rejected
                        // second phone leaving does not touch the state.
                        switch (mConnectState) {
                            case DEVICE_CONNECTED:
                            case DEVICE_DISCONNECTING:
                                if (bluetoothDevice.equals(mConnectedDevice)) {
                                    mConnectedDevice = null;
                                    if (null != mPlayerListener) {
                                        mPlayerListener.onMediaState(BluetoothPlayer.this, Constant.MEDIA_STOPPED,
                                                null);
                                    }
                                    // Both states go back to idle, ready for the next startServer.
                                    mConnectState = DEVICE_DISCONNECTED;
                                    mPlayingState = MEDIA_NO_PLAYING;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    private void processBluetoothA2dpPlayChanged(Context context, final Intent intent) {
        int playState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        // The device is read here, on the receiver's thread, and captured for the task.
        final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (playState) {
            case BluetoothA2dpSink.STATE_PLAYING:
                EchoExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i("BluetoothPlayer device: " + bluetoothDevice.getName() + " playing.");
                        Logger.i("BluetoothPlayer ConnectState: " + ConnectStateToString(mConnectState) +
                                " PlayingState: " + PlayingStateToString(mPlayingState));
                        switch (mConnectState) {
                            case DEVICE_CONNECTED:
                                // PLAYING is accepted from STARTING_PLAY or NO_PLAYING, so
                                // playback started on the phone itself is reported too. While
                                // PAUSING_PLAY the broadcast is ignored.
                                if (bluetoothDevice.equals(mConnectedDevice) && (mPlayingState ==
                                        MEDIA_STARTING_PLAY || mPlayingState == MEDIA_NO_PLAYING)) {
                                    mPlayingState = MEDIA_PLAYING;
                                    if (null != mPlayerListener) {
                                        mPlayerListener.onMediaState(BluetoothPlayer.this, Constant.MEDIA_PLAYING,
                                                null);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            case BluetoothA2dpSink.STATE_NOT_PLAYING:
                EchoExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i("BluetoothPlayer device: " + bluetoothDevice.getName() + " not playing.");
                        Logger.i("BluetoothPlayer ConnectState: " + ConnectStateToString(mConnectState) +
                                " PlayingState: " + PlayingStateToString(mPlayingState));
                        switch (mConnectState) {
                            case DEVICE_CONNECTED:
                                // Example: start() moves NO_PLAYING to STARTING_PLAY. A
                                // NOT_PLAYING broadcast then leaves STARTING_PLAY unchanged, and a
                                // later PLAYING broadcast sets MEDIA_PLAYING. A confirmed pause
                                // lands on NO_PLAYING, not PAUSING_PLAY.
                                if (bluetoothDevice.equals(mConnectedDevice) && (mPlayingState == MEDIA_PAUSING_PLAY
                                        || mPlayingState == MEDIA_PLAYING)) {
                                    mPlayingState = MEDIA_NO_PLAYING;
                                    if (null != mPlayerListener) {
                                        mPlayerListener.onMediaState(BluetoothPlayer.this, Constant.MEDIA_PAUSED, null);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the A2DP sink proxy binds and drops every source already connected, so a
     * connection is adopted only through startServer's CONNECTING state.
     */
    private void bootInit() {
        if (null != mA2dpSink) {
            List<BluetoothDevice> devices = mA2dpSink.getConnectedDevices();
            if (null != devices) {
                for (BluetoothDevice device : devices) {
                    mA2dpSink.disconnect(device);
                }
            }
        }
    }

    @Override
    public synchronized void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == 11) {
            mAvrcpController = (BluetoothAvrcpController) proxy;
        } else if (profile == 10) {
            mA2dpSink = (BluetoothA2dpSink) proxy;
            bootInit();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(int profile) {
        if (profile == 11) {
            mAvrcpController = null;
        } else if (profile == 10) {
            mA2dpSink = null;
        }
    }

    @Override
    public String toString() {
        // Reports no state, only the class name.
        return "BluetoothPlayer{" + '}';
    }

    /**
     * A value outside the four constants yields "ERROR_PLAYINGSTATE".
     */
    private String PlayingStateToString(int playingState) {
        // Used only to build log lines.
        return playingState == MEDIA_NO_PLAYING ? "MEDIA_NO_PLAYING" : playingState == MEDIA_STARTING_PLAY ?
                "MEDIA_STARTING_PLAY" : playingState == MEDIA_PLAYING ? "MEDIA_PLAYING" : playingState ==
                MEDIA_PAUSING_PLAY ? "MEDIA_PAUSING_PLAY" : "ERROR_PLAYINGSTATE";

    }

    /**
     * A value outside the four constants yields "ERROR_CONNECTSTATE".
     */
    private String ConnectStateToString(int connectState) {
        return connectState == DEVICE_DISCONNECTED ? "DEVICE_DISCONNECTED" : connectState == DEVICE_CONNECTING ?
                "DEVICE_CONNECTING" : connectState == DEVICE_CONNECTED ? "DEVICE_CONNECTED" : connectState ==
                DEVICE_DISCONNECTING ? "DEVICE_DISCONNECTING" : "ERROR_CONNECTSTATE";
    }

}
