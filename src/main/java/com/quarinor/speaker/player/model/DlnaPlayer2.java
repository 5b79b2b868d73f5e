/*
 * Runs a DLNA media renderer on top of a music playback engine. Remote control commands from
 * MediaControlProcessor drive MusicPlayEngineImpl. The engine's track callbacks, handled in the
 * inner listener, start or stop the position timer, broadcast GENA state events and report states
 * to the AbsPlayer listener. A single Handler serialises timer ticks, delayed engine start or
 * restart, and the delayed exit after a remote stop. The renderer itself runs on DMRWorkThread:
 * startEngine wakes or starts it, and stopEngine tears it down, blocking until it has ended.
 */
package com.quarinor.speaker.player.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.quarinor.speaker.player.dlna.center.DLNAGenaEventBrocastFactory;
import com.quarinor.speaker.player.dlna.center.DMRCenter;
import com.quarinor.speaker.player.dlna.center.DMRWorkThread;
import com.quarinor.speaker.player.dlna.center.DlnaMediaModel;
import com.quarinor.speaker.player.dlna.center.IBaseEngine;
import com.quarinor.speaker.player.dlna.center.MediaControlProcessor;
import com.quarinor.speaker.player.dlna.jni.PlatinumReflection;
import com.quarinor.speaker.player.dlna.player.AbstractTimer;
import com.quarinor.speaker.player.dlna.player.MusicPlayEngineImpl;
import com.quarinor.speaker.player.dlna.player.PlayerEngineListener;
import com.quarinor.speaker.player.dlna.player.SingleSecondTimer;
import com.quarinor.speaker.player.dlna.util.CommonLog;
import com.quarinor.speaker.player.dlna.util.CommonUtil;
import com.quarinor.speaker.player.dlna.util.DlnaUtils;
import com.quarinor.speaker.player.dlna.util.LogFactory;
import com.quarinor.speaker.player.util.Constant;

public class DlnaPlayer2 extends AbsPlayer
        implements IBaseEngine, MediaControlProcessor.IMediaControlListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener {
    private static final CommonLog log = LogFactory.createLog();

    /**
     * Message codes dispatched by mHandler; REFRESH_CURPOS is the code the position timer posts.
     */
    private static final int REFRESH_CURPOS = 1;
    private static final int START_ENGINE_MSG_ID = 2;
    private static final int RESTART_ENGINE_MSG_ID = 3;
    private static final int EXIT = 4;

    /**
     * One second, used when posting a delayed engine start or restart.
     */
    private static final int DELAY_TIME = 1000 * 1;
    /**
     * 5000 ms grace period after a remote stop. onPlayCommand, onStartCommand or startServer remove
     * the pending EXIT, which keeps the renderer running.
     */
    private static final int EXIT_DELAY_TIME = 1000 * 5;

    private Context mContext;
    /**
     * Posts REFRESH_CURPOS to mHandler while running; it is started when a track plays and stopped
     * on stop, pause, preparation and stream error.
     */
    private AbstractTimer mPlayPosTimer;
    private Handler mHandler;
    private DLNAGenaEventBrocastFactory mMediaGenaBrocastFactory;
    /**
     * May be null if opening the lock failed; it is released and nulled in unInitRenderService.
     */
    private WifiManager.MulticastLock mMulticastLock;
    private PlatinumReflection.ActionReflectionListener mActionReflectionListener;
    private MusicPlayEngineImpl mPlayerEngineImpl;
    private MusicPlayEngineListener mPlayEngineListener;
    private MediaControlProcessor mMediaControlProcessor;
    /**
     * Created at construction but only started by awakeWorkThread or restartEngine; exitWorkThread
     * sets it to null once the thread has ended, and the next start creates a new one.
     */
    private DMRWorkThread mWorkThread;

    /**
     * Playback objects and the control listener are set up first, then the renderer service; the
     * work thread is not started until startServer or a start message arrives.
     */
    public DlnaPlayer2(Context context) {
        this.mContext = context;
        initData();
        initRenderService();
    }

    public void initData() {
        mPlayPosTimer = new SingleSecondTimer(mContext);
        // A Handler built without a Looper argument binds to the constructing thread's Looper, so
        // every message, including the delayed EXIT, runs on that thread, which must therefore
        // have a Looper.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFRESH_CURPOS:
                        refreshCurPos();
                        break;
                    case START_ENGINE_MSG_ID:
                        startEngine();
                        break;
                    case RESTART_ENGINE_MSG_ID:
                        restartEngine();
                        break;
                    case EXIT:
                        log.e("do EXIT.");
                        exitNow();
                        break;
                    default:
                        break;
                }
            }
        };
        // Each timer tick arrives as REFRESH_CURPOS and ends in refreshCurPos.
        mPlayPosTimer.setHandler(mHandler, REFRESH_CURPOS);
        mPlayerEngineImpl = new MusicPlayEngineImpl(mContext);
        // Seek completion comes back to onSeekComplete, which marks the seek as finished.
        mPlayerEngineImpl.setOnSeekCompleteListener(this);
        mPlayEngineListener = new MusicPlayEngineListener();
        mPlayerEngineImpl.setPlayerListener(mPlayEngineListener);
        mMediaControlProcessor = new MediaControlProcessor();
        // Registering this object routes remote play, pause, stop, seek and position queries to
        // the on*Command methods below.
        mMediaControlProcessor.register(this);
    }

    @Override
    public boolean start() {
        log.i("command:  start");
        return true;
    }

    @Override
    public boolean pause() {
        log.i("command:  pause");
        return true;
    }

    @Override
    public boolean stop() {
        log.i("command:  stop");
        mPlayerEngineImpl.stop();
        exitNow();
        return true;
    }

    @Override
    public boolean isPlaying() {
        return mPlayerEngineImpl.isPlaying();
    }

    @Override
    public void startServer() {
        log.i("command:  startServer");
        removeExitMessage();
        startEngine();
    }

    @Override
    public void stopServer() {
        log.i("command:  stopServer");
        mPlayerEngineImpl.stop();
        exitNow();
    }

    @Override
    public void destroy() {
        log.i("command:  destroy");
        unInitRenderService();
        mPlayerEngineImpl.exit();
        mMediaControlProcessor.unregister();
        mPlayPosTimer.stopTimer();
    }

    /**
     * Runs on each timer tick: it reads the engine's current position and broadcasts it as a seek
     * event.
     */
    public void refreshCurPos() {
        int pos = mPlayerEngineImpl.getCurPosition();
        DLNAGenaEventBrocastFactory.sendSeekEvent(mContext, pos);
    }

    /**
     * Clears isSeekComplete before asking the engine to skip; onSeekComplete or onTrackStop sets
     * it back to true.
     */
    public void seek(int pos) {
        isSeekComplete = false;
        mPlayerEngineImpl.skipTo(pos);
    }

    /**
     * Maps each engine track event onto the timer, a GENA broadcast and, for play and pause, the
     * player listener.
     */
    private class MusicPlayEngineListener implements PlayerEngineListener {

        @Override
        public void onTrackPlay(DlnaMediaModel itemInfo) {
            // Position updates only run while a track is playing.
            mPlayPosTimer.startTimer();

            DLNAGenaEventBrocastFactory.sendPlayStateEvent(mContext);
            if (mPlayerListener != null) {
                mPlayerListener.onMediaState(DlnaPlayer2.this, Constant.MEDIA_PLAYING, null);
            }
        }

        @Override
        public void onTrackStop(DlnaMediaModel itemInfo) {
            mPlayPosTimer.stopTimer();

            DLNAGenaEventBrocastFactory.sendStopStateEvent(mContext);
            isSeekComplete = true;
        }

        @Override
        public void onTrackPause(DlnaMediaModel itemInfo) {
            mPlayPosTimer.stopTimer();

            DLNAGenaEventBrocastFactory.sendPauseStateEvent(mContext);
            if (mPlayerListener != null) {
                mPlayerListener.onMediaState(DlnaPlayer2.this, Constant.MEDIA_PAUSED, null);
            }
        }

        @Override
        public void onTrackPrepareSync(DlnaMediaModel itemInfo) {
            mPlayPosTimer.stopTimer();

            DLNAGenaEventBrocastFactory.sendTranstionEvent(mContext);
        }

        @Override
        public void onTrackPrepareComplete(DlnaMediaModel itemInfo) {
            mPlayPosTimer.stopTimer();

            // The duration is broadcast here because it is read once preparation has completed.
            int duration = mPlayerEngineImpl.getDuration();
            DLNAGenaEventBrocastFactory.sendDurationEvent(mContext, duration);
        }

        @Override
        public void onTrackStreamError(DlnaMediaModel itemInfo) {
            log.e("onTrackStreamError");
            mPlayPosTimer.stopTimer();

            // A stream error ends the session immediately instead of waiting out the EXIT grace
            // period.
            mPlayerEngineImpl.stop();

            exitNow();
        }

        @Override
        public void onTrackPlayComplete(DlnaMediaModel itemInfo) {
            log.e("onTrackPlayComplete");

            // Completion stops the engine but leaves the renderer running, so a new play command
            // can follow.
            mPlayerEngineImpl.stop();
        }
    }

    private void removeExitMessage() {
        mHandler.removeMessages(EXIT);
    }

    /**
     * Cancels any delayed EXIT so it cannot fire again later, stops the work thread (blocking
     * until it ends) and reports MEDIA_STOPPED.
     */
    private void exitNow() {
        log.i("exitNow");
        removeExitMessage();
        stopEngine();

        if (mPlayerListener != null) {
            mPlayerListener.onMediaState(DlnaPlayer2.this, Constant.MEDIA_STOPPED, null);
        }
    }

    /**
     * Replaces any pending EXIT, so repeated stops restart the grace period instead of stacking
     * exits; for example, stops at 0 s and 3 s lead to one exit at 8 s.
     */
    private void delayToExit() {
        log.i("delayToExit");
        removeExitMessage();
        mHandler.sendEmptyMessageDelayed(EXIT, EXIT_DELAY_TIME);
    }

    /**
     * False while a seek requested through seek() is in progress.
     */
    private boolean isSeekComplete = false;

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        isSeekComplete = true;
        log.e("onSeekComplete ...");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.e("onError what = " + what + ", extra = " + extra);
        exitNow();
        return false;
    }

    // MediaControlProcessor.IMediaControlListener
    @Override
    public void onPlayCommand(DlnaMediaModel dlnaMediaModel) {
        log.e(" onPlayCommand dlnaMediaModel = " + dlnaMediaModel);
        // The current track is stopped before the new one starts so only one plays, and the
        // pending exit is cancelled so the new session is not torn down.
        mPlayerEngineImpl.stop();
        removeExitMessage();

        DLNAGenaEventBrocastFactory.sendStopDeviceDiscoveryEvent(mContext);
        mPlayerEngineImpl.playMedia(dlnaMediaModel);
        if (mPlayerListener != null) {
            mPlayerListener.onMediaState(DlnaPlayer2.this, Constant.MEDIA_PREPARING, null);
        }
    }

    @Override
    public void onStartCommand() {
        log.i("onError onStartCommand");
        removeExitMessage();
        mPlayerEngineImpl.play();
    }

    @Override
    public void onPauseCommand() {
        log.i("onError onPauseCommand");
        mPlayerEngineImpl.pause();
    }

    @Override
    public void onStopCommand() {
        log.i("onStopCommand");
        // The engine stops now, but the renderer stays up for EXIT_DELAY_TIME in case another
        // command arrives.
        mPlayerEngineImpl.stop();
        delayToExit();
    }

    @Override
    public void onSeekCommand(int time) {
        log.i("onSeekCmd time = " + time);
        seek(time);
    }

    @Override
    public int onGetPositionCommand() {
        return mPlayerEngineImpl.getCurPosition();
    }

    private void initRenderService() {
        // DMRCenter receives the actions coming in through PlatinumReflection; the multicast lock
        // lets the device receive Wi-Fi multicast packets.
        mActionReflectionListener = new DMRCenter(mContext);
        PlatinumReflection.setActionInvokeListener(mActionReflectionListener);
        mMediaGenaBrocastFactory = new DLNAGenaEventBrocastFactory(mContext);
        mMediaGenaBrocastFactory.registerBrocast();
        mWorkThread = new DMRWorkThread(mContext);
        mMulticastLock = CommonUtil.openWifiBrocast(mContext);
        log.e("openWifiBrocast = " + (mMulticastLock != null));
    }

    private void unInitRenderService() {
        // The work thread is stopped first, then pending start and restart messages are dropped so
        // none can start it again.
        exitNow();
        removeStartMsg();
        removeRestartMsg();
        mMediaGenaBrocastFactory.unRegisterBrocast();
        if (mMulticastLock != null) {
            // The lock is only released on API level 4 (DONUT) and above; the field is nulled
            // either way, so a second call skips this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                mMulticastLock.release();
            }
            mMulticastLock = null;
            log.e("closeWifiBrocast");
        }
    }

    /**
     * A repeated call pushes the start back by DELAY_TIME instead of queueing two starts.
     */
    private void delayToSendStartMsg() {
        removeStartMsg();
        mHandler.sendEmptyMessageDelayed(START_ENGINE_MSG_ID, DELAY_TIME);
    }

    private void delayToSendRestartMsg() {
        // Clears both pending start and restart messages, so exactly one restart remains queued,
        // DELAY_TIME later.
        removeStartMsg();
        removeRestartMsg();
        mHandler.sendEmptyMessageDelayed(RESTART_ENGINE_MSG_ID, DELAY_TIME);
    }

    private void removeStartMsg() {
        mHandler.removeMessages(START_ENGINE_MSG_ID);
    }

    private void removeRestartMsg() {
        mHandler.removeMessages(RESTART_ENGINE_MSG_ID);
    }

    @Override
    public boolean startEngine() {
        // Synchronised with stopEngine and restartEngine so a start cannot interleave with tearing
        // down or replacing mWorkThread.
        synchronized (this) {
            awakeWorkThread();

            return true;
        }
    }

    @Override
    public boolean stopEngine() {
        synchronized (this) {
            if (mWorkThread != null) {
                mWorkThread.setParam("", "");
                exitWorkThread();
            }

            return true;
        }
    }

    @Override
    public boolean restartEngine() {
        synchronized (this) {
            String friendName = DlnaUtils.getDevName(mContext);
            String uuid = DlnaUtils.creat12BitUUID(mContext);
            // A null thread, left behind by exitWorkThread, is replaced so a stopped renderer can
            // run again with freshly read name and UUID.
            if (mWorkThread == null) {
                mWorkThread = new DMRWorkThread(mContext);
            }
            mWorkThread.setParam(friendName, uuid);
            boolean isWorkThreadAlive = mWorkThread.isAlive();
            if (isWorkThreadAlive) {
                mWorkThread.restartEngine();
            } else {
                mWorkThread.start();
            }

            return true;
        }
    }

    /**
     * Works like restartEngine, except that a live thread is woken instead of restarted; the
     * parameters are refreshed first in both cases.
     */
    private void awakeWorkThread() {
        String friendName = DlnaUtils.getDevName(mContext);
        String uuid = DlnaUtils.creat12BitUUID(mContext);
        if (mWorkThread == null) {
            mWorkThread = new DMRWorkThread(mContext);
        }
        mWorkThread.setParam(friendName, uuid);
        boolean isWorkThreadAlive = mWorkThread.isAlive();
        if (isWorkThreadAlive) {
            mWorkThread.awakeThread();
        } else {
            mWorkThread.start();
        }
    }

    // Asks the work thread to exit and blocks until it has finished
    private void exitWorkThread() {
        // Does nothing if the thread is absent or has already ended, and in that case mWorkThread
        // is kept.
        if (mWorkThread != null && mWorkThread.isAlive()) {
            mWorkThread.exit();
            long startTime = System.currentTimeMillis();
            // Polls every 100 ms with no timeout, so the caller (the handler thread, when EXIT
            // fires) blocks until the work thread ends; an interrupt is printed and polling
            // continues.
            while (mWorkThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            long endTime = System.currentTimeMillis();
            log.e("exitWorkThread cost time:" + (endTime - startTime));
            // Nulling the field lets the next start create a new thread.
            mWorkThread = null;
        }
    }
}
