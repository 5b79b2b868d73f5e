/*
 * Coordinates four audio sources on one speaker: an online music player bound to NetPlayerService,
 * a Bluetooth player, and DLNA and AirPlay players bound to their services. A single field,
 * mOnlinePlayer, names the one that owns playback. A three-value status (idle, waiting for an
 * external device, busy) drives each public command, which switches on mPlayerStatus and moves
 * through a named transition method that pairs enter/exit helpers with setStatus. Player callbacks
 * arrive through mPlayerListener and mIRemoteConnectListener and drive the same transitions, while
 * a Wi-Fi broadcast receiver and a 90-second Handler timeout start and end the external-connect
 * window. setStatus reports each change to the system through MessageHelper and SettingHelper.
 */
package com.quarinor.speaker.player.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quarinor.speaker.player.AirPlayerService;
import com.quarinor.speaker.player.DlnaPlayerService;
import com.quarinor.speaker.player.EchoExecutor;
import com.quarinor.speaker.player.NetPlayerService;
import com.quarinor.speaker.player.helpers.MessageHelper;
import com.quarinor.speaker.player.helpers.PlayerVisualizerHelper;
import com.quarinor.speaker.player.helpers.SPHelper;
import com.quarinor.speaker.player.helpers.SettingHelper;
import com.quarinor.speaker.player.interfaces.IRemoteConnectListener;
import com.quarinor.speaker.player.interfaces.Player;
import com.quarinor.speaker.player.interfaces.PlayerListener;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.Constant;
import com.quarinor.speaker.player.util.Utils;

public class EasyPlayer {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_WAITING_EXTERNAL_CONNECT = 1;
    public static final int STATUS_BUSY = 2;
    /**
     * Handler message code for the wait timeout, not a duration; the 90-second delay is set in
     * startWaitExternalConnectTimer.
     */
    private static final int WAIT_EXTERNAL_CONNECT_TIMEOUT = 1;
    /**
     * Created once by getInstance and never cleared, not even by destroy.
     */
    private static EasyPlayer mInstance;
    private static final String TAG = EasyPlayer.class.getSimpleName();
    private Context mContext;
    private RemotePlayer mNetPlayer;
    /**
     * 3种状态: 0.空闲 1.等待外部连接 2.忙
     */
    private int mPlayerStatus;
    private BluetoothPlayer mBluetoothPlayer;
    private RemotePlayer mDlnaPlayer;
    private RemotePlayer mAirPortPlayer;
    /**
     * The player that currently owns playback, or null; it is set only by enterBusy and cleared
     * only by exitBusy.
     */
    private Player mOnlinePlayer = null;
    /**
     * Stays null until init registers the receiver; destroy unregisters it only when it is
     * non-null.
     */
    private WifiStatusReceiver mWifiReceiver = null;
    /**
     * Created in init; play, stop, the track-change commands and most callbacks use it without a
     * null check, so init must run before them.
     */
    private PlayStatusTracker mPlayStatusTracker;
    /**
     * Records which source setStatus last reported as on, so that leaving it sends the matching
     * off sync. The value 2 is set whenever the waiting state is entered, whichever external
     * player later connects, and it stays 2 while that player is busy.
     */
    private int mRunningPlayer = 0; /* 0 = none; 1 = NetPlayer; 2 = BluetoothPlayer*/

    /**
     * Only builds the four players; listeners, receiver, tracker and service bindings exist only
     * after init is called.
     */
    private EasyPlayer(Context context) {
        mContext = context;
        mPlayerStatus = STATUS_IDLE;
        // 网络音乐播放器
        mNetPlayer = new RemotePlayer(context, NetPlayerService.class);
        // 本地蓝牙播放器
        mBluetoothPlayer = new BluetoothPlayer(context);
        // Dlna播放器
        mDlnaPlayer = new RemotePlayer(context, DlnaPlayerService.class);
        // AirPort播放器
        mAirPortPlayer = new RemotePlayer(context, AirPlayerService.class);

    }

    /**
     * Lazily creates the single instance under a class lock; the context from the first call is
     * kept and contexts passed later are ignored.
     */
    public static EasyPlayer getInstance(Context context) {
        if (mInstance == null) {
            synchronized (EasyPlayer.class) {
                if (mInstance == null) {
                    mInstance = new EasyPlayer(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Wires the players to this coordinator and must run once before any command. It creates the
     * tracker, reports the idle state, obtains the visualizer helper, registers the Wi-Fi
     * receiver, attaches listeners and finally binds the three remote services.
     */
    public void init() {
        Logger.i(TAG + " init.");
        mPlayStatusTracker = new PlayStatusTracker(mContext, this);
        // Reporting idle at start-up, with mRunningPlayer at 0, sends no sync message, but it
        // resets a device state left at net or third-party playing to READY.
        setStatus(STATUS_IDLE, true);

        // 初始化声音效果灯
        PlayerVisualizerHelper.obtain(mContext);

        // 注册Wifi状态广播监听
        registerWifiStatusReceiver();

        // 增加状态机监听
        mNetPlayer.addListener(mPlayerListener);
        // All four players share mPlayerListener, so every media report funnels into onMediaState;
        // these listeners are attached before the services are bound at the end of init.
        mBluetoothPlayer.addListener(mPlayerListener);
        mDlnaPlayer.addListener(mPlayerListener);
        mAirPortPlayer.addListener(mPlayerListener);

        // 增加对外连接播放器监听
        mNetPlayer.addRemoteConnectListener(mIRemoteConnectListener);
        // Bluetooth gets no remote-connect listener; only the three service-backed players can
        // report onRemoteConnected and onRemoteDisconnected.
        mDlnaPlayer.addRemoteConnectListener(mIRemoteConnectListener);
        mAirPortPlayer.addRemoteConnectListener(mIRemoteConnectListener);

        // 绑定远程服务
        mNetPlayer.connectRemoteService();
        mDlnaPlayer.connectRemoteService();
        mAirPortPlayer.connectRemoteService();
    }

    /**
     * Resumes only in BUSY, by forwarding to the online player; in IDLE or while waiting it
     * returns false and does nothing.
     */
    public boolean start() {
        Logger.i(TAG + " start. OnlinePlayer:" + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = false;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // ignore
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // ignore
            break;
        case STATUS_BUSY:
            result = mOnlinePlayer.start();
            break;
        }
        return result;
    }

    /**
     * Always ends with the net player online and the status BUSY, whatever the prior state. A
     * waiting window is cancelled, and an external player is stopped and reported idle first. If
     * the net player is already online it is not stopped and goes straight into the new play call.
     * The status becomes BUSY before play runs, so a false result still leaves the net player
     * online.
     */
    public boolean play(PlayRequestInfo playRequestInfo, boolean startSelf) {
        Logger.i(TAG + " play " + playRequestInfo + " OnlinePlayer:" + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = false;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
        	// do nothing
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // stop蓝牙播放器
            WaitingConnectToStopped(true);
            break;
        case STATUS_BUSY:
            // 停掉蓝牙播放器和外部设备播放器
            if (mOnlinePlayer != null && mOnlinePlayer != mNetPlayer) {
                // Tracker hears about the stop before the player stops, and PlayingToStopped then
                // reports idle. Example: switching from Bluetooth sends Bluetooth-off and sets
                // mRunningPlayer to 0, then StoppedToPlaying sends music-on and sets it to 1.
                mPlayStatusTracker.beforeStopMusic();
                mOnlinePlayer.stop();
                PlayingToStopped(mOnlinePlayer, true);
            }
            break;
        }

		// enterBusy sets mOnlinePlayer to the net player before setStatus runs, so setStatus sees
		// isNetPlayerOnline as true and reports net playing.
		StoppedToPlaying(mNetPlayer, true);
        // 启动网络音乐播放器
        mPlayStatusTracker.beforePlayMusic(playRequestInfo);
        // startSelf is passed through untouched; the tracker brackets the call and receives its
        // result.
        result = mNetPlayer.play(playRequestInfo, startSelf);
        mPlayStatusTracker.afterPlayMusic(result);

        return result;
    }

    /**
     * Track changes act only in BUSY and go to whichever player is online, external ones included;
     * the tracker is told before the change and given the result after it.
     */
    public boolean playIndex(int index, boolean startSelf) {
        Logger.i(TAG + " playIndex " + index + " OnlinePlayer:" + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = false;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // ignore
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // ignore
            break;
        case STATUS_BUSY:
            mPlayStatusTracker.beforeChangeMusic();
            result = mOnlinePlayer.playIndex(index, startSelf);
            mPlayStatusTracker.afterChangeMusic(result);
            break;
        }
        return result;
    }

    /**
     * Fade-in is forwarded only in BUSY; any other status returns false.
     */
    public boolean startFadeIn(long duration) {
        Logger.i(TAG + " startFadeIn " + duration + " OnlinePlayer:" + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = false;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // ignore
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // ignore
            break;
        case STATUS_BUSY:
            result =  mOnlinePlayer.startFadeIn(duration);
            break;
        }
        return result;
    }

    /**
     * Returns true in every status. In BUSY the status drops to IDLE right after the fade starts,
     * without waiting for it to end; a later stopped report from that player lands in the IDLE
     * case, which only reports idle again.
     */
    public boolean stopFadeOut(long duration) {
        Logger.i(TAG + " stopFadeOut " + duration + " OnlinePlayer:" + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = true;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // 直接报告停止
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // stop蓝牙播放器
            mPlayStatusTracker.beforeStopMusic();
            WaitingConnectToStopped(true);
            break;
        case STATUS_BUSY: {
            // 停掉播放器
            mPlayStatusTracker.beforeStopMusic();
            // A player with no fade-out (Bluetooth, DLNA, AirPlay) returns false: it stops at once.
            if (!mOnlinePlayer.stopFadeOut(duration)) {
                mOnlinePlayer.stop();
            }
            PlayingToStopped(mOnlinePlayer, true);
            break;
            }
        }
        return result;
    }

    /**
     * Acts only in BUSY, and the status stays BUSY; a paused report from the player, if one comes,
     * turns the visualizer off through HandleMediaPausedReport.
     */
    public boolean pause() {
        Logger.i(TAG + " pause, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = false;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // ignore
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // ignore
            break;
        case STATUS_BUSY:
            result = mOnlinePlayer.pause();
            break;
        }
        return result;
    }

    /**
     * Returns true in every status. From waiting it takes down all external servers, the waiting
     * light and the timer; from BUSY it stops whichever player is online, the net player included.
     */
    public boolean stop() {
        Logger.i(TAG + " stop, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = true;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // 直接报告停止
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // stop蓝牙播放器
            mPlayStatusTracker.beforeStopMusic();
            WaitingConnectToStopped(true);
            break;
        case STATUS_BUSY: {
            // 停掉播放器
            mPlayStatusTracker.beforeStopMusic();
            mOnlinePlayer.stop();
            PlayingToStopped(mOnlinePlayer, true);
            break;
            }
        }
        return result;
    }

    /**
     * Same pattern as playIndex: BUSY only, bracketed by beforeChangeMusic and afterChangeMusic.
     */
    public boolean playPre(boolean startSelf) {
        Logger.i(TAG + " playPre, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = false;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // ignore
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // ignore
            break;
        case STATUS_BUSY:
            mPlayStatusTracker.beforeChangeMusic();
            result = mOnlinePlayer.playPre(startSelf);
            mPlayStatusTracker.afterChangeMusic(result);
            break;
        }
        return result;
    }

    public boolean playNext(boolean startSelf) {
        Logger.i(TAG + " playNext, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = false;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // ignore
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // ignore
            break;
        case STATUS_BUSY:
            mPlayStatusTracker.beforeChangeMusic();
            result = mOnlinePlayer.playNext(startSelf);
            mPlayStatusTracker.afterChangeMusic(result);
            break;
        }
        return result;
    }

    /**
     * Play mode belongs to the net player only and is set there even while another player is
     * online or the status is IDLE.
     */
    public boolean setPlayMode(int playMode) {
        Logger.i(TAG + " setPlayMode, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        return mNetPlayer.setPlayMode(playMode);

    }

    /**
     * Returns null when no player is online; otherwise it returns whatever the online player
     * reports, which may itself be null.
     */
    public PlaySong getCurrentSong() {
        Logger.i(TAG + " getCurrentSong, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        PlaySong ret = null;
        if (mOnlinePlayer != null) {
            ret = mOnlinePlayer.getCurrentSongName();
        }
        return ret;
    }

    /**
     * Read from the net player in every status, even while an external player is online.
     */
    public int getPlayMode() {
        Logger.i(TAG + " getPlayMode, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        return mNetPlayer.getPlayMode();
    }

    /**
     * Also always taken from the net player, not from mOnlinePlayer.
     */
    public PlayAllStates getPlayAllStates() {
        Logger.i(TAG + " getPlayAllStates, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        return mNetPlayer.getPlayAllStates();
    }

    /**
     * Returns null when no player is online.
     */
    public PlayPositionInfo getPlayPosition() {
        Logger.i(TAG + " getPlayPosition, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        PlayPositionInfo ret = null;
        if (mOnlinePlayer != null) {
            ret = mOnlinePlayer.getPlayPosition();
        }
        return ret;
    }

    /**
     * Only persists ms under the MUSIC_POSTION_REPORT_INTERVAL key, spelled as stored, so readers
     * must use that exact key. No running player is told here, and any value, zero or negative
     * included, is stored and reported as success.
     */
    public boolean setMusicPositionReportInterval(int ms) {
        Logger.i(TAG + " setMusicPositionReportInterval, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        /* save interval */
        SPHelper.setIntValue(mContext, "MUSIC_POSTION_REPORT_INTERVAL", ms);

        return true;
    }

    /**
     * False when no player is online; otherwise the online player's own answer.
     */
    public boolean isPlaying() {
        Logger.i(TAG + " isPlaying, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean playing = false;
        if (mOnlinePlayer != null) {
            playing = mOnlinePlayer.isPlaying();
        }
        return playing;
    }

    /**
     * Persists udid under MHD_MUSIC_UDID and always returns true; the value is handed to SPHelper
     * unchecked.
     */
    public boolean setBaiduPlayUDID(String udid) {
        Logger.i(TAG + " setBaiduPlayUDID, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));

        SPHelper.setStringValue(mContext, "MHD_MUSIC_UDID", udid);
        return true;
    }

    /**
     * Unregisters the receiver registered in init and drops a pending wait timeout before
     * destroying the players.
     */
    public void destroy() {
        Logger.i(TAG + " destroy, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        if (mWifiReceiver != null) {
            mContext.unregisterReceiver(mWifiReceiver);
        }
        stopWaitExternalConnectTimer();
        // mInstance stays set, so getInstance keeps returning this destroyed object afterwards.
        mNetPlayer.destroy();
        mBluetoothPlayer.destroy();
        mDlnaPlayer.destroy();
        mAirPortPlayer.destroy();
    }

    /**
     * Goes only to the net player, whatever player is online; onReqNewPage is where page requests
     * leave through MessageHelper.
     */
    public void ackNewPage(PlayRequestInfo playRequestInfo) {
        if (mNetPlayer != null) {
            mNetPlayer.ackNewPage(playRequestInfo);
        }
    }

    /**
     * Always returns true. From IDLE it opens the window. While already waiting, it takes down and
     * re-boots every external server, switches the light off and on and restarts the full
     * 90-second timer. From BUSY it stops the online player, net or external, before opening the
     * window.
     */
    public boolean startWaitingExternalConnect() {
        Logger.i(TAG + " startWaitingExternalConnect, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = true;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // 发送Connect状态
            StoppedToWaitingConnect(true);
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // 重开所有播放器
            WaitingConnectToWaitingConnect(true);
            break;
        case STATUS_BUSY:
            // 停掉网络和蓝牙音乐，重开所有播放器
            mPlayStatusTracker.beforeStopMusic();
            if (mOnlinePlayer != null) {
                mOnlinePlayer.stop();
            }
            // Example: with the net player busy, mRunningPlayer is 1, so setStatus first sends the
            // music-off sync, then sets 2 and sends Bluetooth-on.
            PlayingToWaitingConnect(mOnlinePlayer, true);
            break;
        }
        return result;
    }

    /**
     * Ends the window or an external session and returns true only when something was stopped; a
     * busy net player is left playing and false is returned.
     */
    public boolean stopWaitingExternalConnect() {
        Logger.i(TAG + " stopWaitingExternalConnect, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        boolean result = false;
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // 直接返回失败
            result = false;
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // 止掉所有播放器, 发送Idle状态
            mPlayStatusTracker.beforeStopMusic();
            WaitingConnectToStopped(true);
            result = true;
            break;
        case STATUS_BUSY:
            // Any non-net online player counts here, Bluetooth included.
            if (isExternalConnectPlayer(mOnlinePlayer)) {
                // 止掉所有播放器, 发送Idle状态
                mPlayStatusTracker.beforeStopMusic();
                mOnlinePlayer.stop();
                PlayingToStopped(mOnlinePlayer, true);
                result = true;
            } else {
                result = false;
            }
            break;
        }
        return result;
    }

    /**
     * Behaves exactly like startWaitingExternalConnect, including the restart of servers and timer
     * when already waiting.
     */
    public boolean restartWaitingExternalConnect() {
        Logger.i(TAG + " restartWaitingExternalConnect, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        return startWaitingExternalConnect();
    }

    /**
     * Receives connect and disconnect events from the three service-backed players.
     */
    private IRemoteConnectListener mIRemoteConnectListener = new IRemoteConnectListener() {
        @Override
        public void onRemoteConnected(Player player) {
            Logger.i(TAG + " onRemoteConnected, player: " + player);
            // 如果目前是网络音乐或是蓝牙音乐, 屏蔽外部设备连接, 同时不连接AirPlay和DLNA
            if (mOnlinePlayer == null && mPlayerStatus == STATUS_WAITING_EXTERNAL_CONNECT) {
                // 有网络才开启
                if (Utils.isWifiConnected(mContext) ||
                    (player != mDlnaPlayer && player != mAirPortPlayer) ) {
                    // Runs only while waiting with nobody online. DLNA and AirPlay also need
                    // Wi-Fi, while the net player passes without it. Example: with Wi-Fi down, a
                    // DLNA connect starts no server, but a net player connect does.
                    player.startServer();
                }
            }
        }

        @Override
        public void onRemoteDisconnected(Player player) {
            Logger.i(TAG + " onRemoteDisconnected, player: " + player);
            // A disconnect is handled like a stopped report with no position: in BUSY it ends the
            // session only if this player was online, and in IDLE it reports idle again.
            HandleMediaStoppedReport(player, null);
        }

    };
    /**
     * Shared by all four players; each state goes to its own handler, and each handler checks the
     * current status.
     */
    private PlayerListener mPlayerListener = new PlayerListener() {
        @Override
        public void onMediaState(Player player, int state, PlayPositionInfo playPositionInfo) {
            Logger.i(TAG + " onMediaState, player: " + player + " MediaState: " + Constant.MediaStateToString(state) +
                        " PlayerStatus: " + PlayerStatusToString(mPlayerStatus) + " playPositionInfo: " + playPositionInfo);
            // 0: 停止, 1: 播放, 3: 准备, 2/4: 暂停类, 5/6/7: 其它状态
            if (state == Constant.MEDIA_PLAYING) {
                HandleMediaPlayingReport(player, playPositionInfo);
            } else if (state == Constant.MEDIA_PREPARING) {
                HandleMediaPreparingReport(player, playPositionInfo);
            } else if (state == Constant.MEDIA_PAUSED || state == Constant.MEDIA_PLAY_ERROR) {
                HandleMediaPausedReport(player, state, playPositionInfo);
            } else if (state == Constant.MEDIA_STOPPED) {
                HandleMediaStoppedReport(player, playPositionInfo);
            } else if (state == Constant.MEDIA_PLAYINGSONG_COMPLETED || state == Constant.MEDIA_BUFFERING_START || state == Constant.MEDIA_BUFFERING_END) {
                // A state that matches none of these branches is dropped with no effect.
                HandleMediaPlayOtherStateReport(player, state, playPositionInfo);
            }
        }

        @Override
        public void onReqNewPage(int pageNumber) {
            Logger.i(TAG + " onReqNewPage page:" + pageNumber);
            MessageHelper.requestNewPage(mContext, pageNumber);
        }
    };

    /**
     * new Handler() takes the Looper of the thread that builds this object, so the first
     * getInstance call must come from a thread with a Looper; the timeout work itself is moved
     * onto EchoExecutor.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WAIT_EXTERNAL_CONNECT_TIMEOUT:
                EchoExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i(TAG + " WAIT_EXTERNAL_CONNECT_TIMEOUT.");
                        // The status may have changed by the time this runs;
                        // stopWaitingExternalConnect switches on the current status, so a late
                        // timeout in IDLE just returns false.
                        stopWaitingExternalConnect();
                    }

                });
                break;
            default:
                break;
            }
        }
    };

    /**
     * Full exit: all three external servers stop, the waiting light goes off and any pending
     * timeout is removed; used when the window ends with nobody playing.
     */
    private void exitWaitingExternalConnect() {
        Logger.i(TAG + " exitWaitingExternalConnect");
        // 关闭所有Player
        shutdownAllExternalConnectPlayer();
        // 关闭连接灯
        MessageHelper.requestLightEffect(mContext, Constant.LIGTH_EFFECT_WAITING_EXTERNAL_CONNECT, false);
        // 关闭计时器
        stopWaitExternalConnectTimer();
    }

    /**
     * Like exitWaitingExternalConnect, but the server of the player that connected keeps running;
     * for the net player all three servers are stopped.
     */
    private void exitWaitingExternalConnectToPlaying(Player player) {
        Logger.i(TAG + " exitWaitingExternalConnectToPlaying " + player);
        // 关闭其它Player
        shutdownOtherExternalConnectPlayer(player);
        // 关闭连接灯
        MessageHelper.requestLightEffect(mContext, Constant.LIGTH_EFFECT_WAITING_EXTERNAL_CONNECT, false);
        // 关闭计时器
        stopWaitExternalConnectTimer();
    }

    /**
     * Opens the window: Bluetooth always starts, DLNA and AirPlay start only with Wi-Fi, then the
     * light comes on and a fresh 90-second timeout is posted.
     */
    private void enterWaitingExternalConnect() {
        Logger.i(TAG + " enterWaitingExternalConnect");
        // 启动所有设备
        bootAllExternalConnectPlayer();
        // 启动连接灯
        MessageHelper.requestLightEffect(mContext, Constant.LIGTH_EFFECT_WAITING_EXTERNAL_CONNECT, true);
        // 启动计时器
        startWaitExternalConnectTimer();
    }

    /**
     * A player must report PREPARING to be adopted from IDLE or the waiting state;
     * HandleMediaPlayingReport never adopts one.
     */
    private void HandleMediaPreparingReport(Player player, PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " HandleMediaPreparingReport, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // From IDLE any player, net or external, becomes online here without a waiting window,
            // and the tracker gets no PREPARING call in this branch.
            enterBusy(player);
            setStatus(STATUS_BUSY, true);
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // While waiting, only external players may take over; a net player that starts
            // preparing now is stopped instead.
            if (isExternalConnectPlayer(player)) {
                mPlayStatusTracker.handlePlayStateChanged(Constant.MEDIA_PREPARING, playPositionInfo);
                WaitingConnectToPlaying(player, true);
            } else {
                // 彻底关掉音源
                player.stop();
                // mOnlinePlayer is already null while waiting and the player here is the net one,
                // so exitBusy only switches the visualizer off.
                exitBusy(player);
            }
            break;
        case STATUS_BUSY:
            // Another player that starts preparing while one is busy takes over; PlayingToPlaying
            // stops and releases the old one first.
            if (mOnlinePlayer != player) {
                // 停掉已经在播放的Player
                PlayingToPlaying(player, true);
            }
            mPlayStatusTracker.handlePlayStateChanged(Constant.MEDIA_PREPARING, playPositionInfo);
            break;
        }
    }

    /**
     * Playing reports are accepted only in BUSY; in IDLE or while waiting, the reporting player is
     * stopped outright.
     */
    private void HandleMediaPlayingReport(Player player, PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " HandleMediaPlayingReport, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // 彻底关掉音源
            player.stop();
            exitBusy(player);
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            // 彻底关掉音源
            player.stop();
            exitBusy(player);
            break;
        case STATUS_BUSY:
            // A different player that reports playing takes over as in the preparing case, but the
            // tracker is not told, and the visualizer stays off after exitBusy of the old player.
            if (mOnlinePlayer != player) {
                // 停掉已经在播放的Player
                PlayingToPlaying(player, true);
            } else {
                // Only the online player's playing report reaches the tracker and re-evaluates the
                // visualizer.
                mPlayStatusTracker.handlePlayStateChanged(Constant.MEDIA_PLAYING, playPositionInfo);
                startPlayEffectLight();
            }
            break;
        }
    }

    /**
     * Pause and playback-error reports come here; both leave the status BUSY and act only for the
     * online player.
     */
    private void HandleMediaPausedReport(Player player, int state, PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " HandleMediaPausedReport, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        if (player == mOnlinePlayer) {
            mPlayStatusTracker.handlePlayStateChanged(state, playPositionInfo);
            stopPlayEffectLight();
        }
    }

    /**
     * Only the online player can end BUSY; stop reports from other players in BUSY are ignored.
     */
    private void HandleMediaStoppedReport(Player player, PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " HandleMediaStoppedReport, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        switch (mPlayerStatus) {
        case STATUS_IDLE:
            // Reports idle again, so setStatus runs its idle branch; mRunningPlayer is already 0
            // from the earlier idle report, so no sync is sent, but the device state may still be
            // reset.
            StoppedToStopped(true);
            break;
        case STATUS_WAITING_EXTERNAL_CONNECT:
            if (player == mOnlinePlayer) {
                exitBusy(player);
            }
            break;
        case STATUS_BUSY:
            if (player == mOnlinePlayer) {
                mPlayStatusTracker.handlePlayStateChanged(Constant.MEDIA_STOPPED, playPositionInfo);
                PlayingToStopped(player, true);
            }
            break;
        }
    }

    /**
     * Song-completed and buffering reports only update the tracker, and only for the online
     * player; status and lights stay as they are.
     */
    private void HandleMediaPlayOtherStateReport(Player player, int state, PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " HandleMediaPlayOtherStateReport, OnlinePlayer: " + mOnlinePlayer + " PlayerStatus: " + PlayerStatusToString(mPlayerStatus));
        if (player == mOnlinePlayer) {
            mPlayStatusTracker.handlePlayStateChanged(state, playPositionInfo);
        }
    }

    /**
     * The visualizer is on only when the net player is online and its current song is null or has
     * item type 0; any other type, or any external player, turns it off. Example: net player with
     * item type 2 gives disabled.
     */
    private void startPlayEffectLight() {
        boolean check = false;
        if (isNetPlayerOnline()) {
            PlaySong playSong = mOnlinePlayer.getCurrentSongName();
            if (playSong != null && playSong.getItemType() != 0) {
                check = false;
            } else {
                check = true;
            }
        } else {
            check = false;
        }
        Logger.i(TAG + " startPlayEffectLight." + check);
        if (check) {
            PlayerVisualizerHelper.obtain(mContext).enable();
        } else {
            PlayerVisualizerHelper.obtain(mContext).disable();
        }
    }

    private void stopPlayEffectLight() {
        Logger.i(TAG + " stopPlayEffectLight.");
        PlayerVisualizerHelper.obtain(mContext).disable();
    }

    /**
     * Sets the online player; for any non-net player, Bluetooth included, it also lights the
     * external-playing effect. Every caller follows it with setStatus(STATUS_BUSY).
     */
    private void enterBusy(Player player) {
        Logger.i(TAG + " enterBusy " + player);
        mOnlinePlayer = player;
        if (isExternalConnectPlayer(player)) {
            // 开启连接灯
            MessageHelper.requestLightEffect(mContext, Constant.LIGTH_EFFECT_EXTERNAL_CONNECT_PLAYING, true);
        }
    }

    /**
     * Mirror of enterBusy; the visualizer is switched off for every player before mOnlinePlayer is
     * cleared, and a null player gets only those two steps.
     */
    private void exitBusy(Player player) {
        Logger.i(TAG + " exitBusy " + player);
        if (isExternalConnectPlayer(player)) {
            // 关闭连接灯
            MessageHelper.requestLightEffect(mContext, Constant.LIGTH_EFFECT_EXTERNAL_CONNECT_PLAYING, false);
        }
        stopPlayEffectLight();
        mOnlinePlayer = null;
    }

    /* State Action */
    private void StoppedToStopped(boolean reportSystem) {
        // Transition methods are named from source to target state (Stopped is IDLE, Playing is
        // BUSY); each runs the exit side, then the enter side, then setStatus, so setStatus sees
        // the new mOnlinePlayer.
        setStatus(STATUS_IDLE, reportSystem);
    }

    private void StoppedToPlaying(Player player, boolean reportSystem) {
        enterBusy(player);
        setStatus(STATUS_BUSY, reportSystem);
    }

    private void StoppedToWaitingConnect(boolean reportSystem) {
        enterWaitingExternalConnect();
        setStatus(STATUS_WAITING_EXTERNAL_CONNECT, reportSystem);
    }

    private void WaitingConnectToStopped(boolean reportSystem) {
        exitWaitingExternalConnect();
        setStatus(STATUS_IDLE, reportSystem);
    }

    private void WaitingConnectToWaitingConnect(boolean reportSystem) {
        // Exit comes before enter: the old timeout is removed and the servers are stopped, then
        // everything restarts, so the light goes off and on and the timer starts again from 90
        // seconds.
        exitWaitingExternalConnect();
        enterWaitingExternalConnect();
        setStatus(STATUS_WAITING_EXTERNAL_CONNECT, reportSystem);
    }

    private void WaitingConnectToPlaying(Player player, boolean reportSystem) {
        exitWaitingExternalConnectToPlaying(player);
        enterBusy(player);
        setStatus(STATUS_BUSY, reportSystem);
    }

    private void PlayingToStopped(Player player, boolean reportSystem) {
        exitBusy(player);
        setStatus(STATUS_IDLE, reportSystem);
    }

    private void PlayingToWaitingConnect(Player player, boolean reportSystem) {
        exitBusy(player);
        enterWaitingExternalConnect();
        setStatus(STATUS_WAITING_EXTERNAL_CONNECT, reportSystem);
    }

    /**
     * Hands BUSY from one player to another: the old one is stopped and released before the new
     * one is set, and setStatus reports net playing only if the new one is the net player. A
     * switch from net to an external player sends no music-off sync here, and mRunningPlayer stays
     * 1.
     */
    private void PlayingToPlaying(Player player, boolean reportSystem) {
        if (mOnlinePlayer != null && mOnlinePlayer != player) {
            Logger.w(TAG + " PlayingToPlaying, in "
            + PlayerStatusToString(mPlayerStatus) + " but OnlinePlayer: " + mOnlinePlayer);
            // 停掉之前的Player
            mOnlinePlayer.stop();
            exitBusy(mOnlinePlayer);
        }

        // 启动当前Player
        enterBusy(player);
        setStatus(STATUS_BUSY, reportSystem);
    }

    /**
     * Stores the status first. Then, when reportSystem is true, as every call here passes, it
     * syncs the system according to the new status and mRunningPlayer.
     */
    private void setStatus(int status, boolean reportSystem) {
        Logger.i(TAG + " setStatus, old status: " + PlayerStatusToString(mPlayerStatus) + ", new status: " +
                PlayerStatusToString(status) + ", OnlinePlayer: " + mOnlinePlayer);
        Logger.d(TAG + " mRunningPlayer = " + mRunningPlayer); // 启动 0; NetPlayer 1; BluetoothPlayer 2
        Logger.d(TAG + " reportSystem = " + reportSystem);
        mPlayerStatus = status;
        if (reportSystem) {
            Logger.i(TAG + " mPlayerStatus = " + mPlayerStatus);
            if (mPlayerStatus == STATUS_WAITING_EXTERNAL_CONNECT) {
                if (mRunningPlayer == 1) {
                    MessageHelper.syncPlayerMusicState(mContext, false);
                }
                mRunningPlayer = 2;
                MessageHelper.syncPlayerBluetoothState(mContext, true);
                SettingHelper.setDeviceState(mContext, Constant.DEVICE_STATE_THIRDPARTY_STREAM_PLAYING);

            } else if (mPlayerStatus == STATUS_BUSY) {
                // BUSY reports only when the net player is online; an external player in BUSY
                // changes neither mRunningPlayer nor the device state.
                if (isNetPlayerOnline()) {
                    mRunningPlayer = 1;
                    MessageHelper.syncPlayerMusicState(mContext, true);
                    SettingHelper.setDeviceState(mContext, Constant.DEVICE_STATE_NET_PLAYING);
                }
               
            } else if (mPlayerStatus == STATUS_IDLE) {
                // Turns off whichever source was reported as on: 1 sends music-off, 2 sends
                // Bluetooth-off, 0 sends nothing.
                if (mRunningPlayer == 1) {
                    MessageHelper.syncPlayerMusicState(mContext, false);
                } else if (mRunningPlayer == 2) {
                    MessageHelper.syncPlayerBluetoothState(mContext, false);
                }
                mRunningPlayer = 0;
                // The device state goes back to READY only from the two playing states this class
                // sets; any other state is left untouched.
                if (SettingHelper.getDeviceState(mContext) == Constant.DEVICE_STATE_NET_PLAYING
                    || SettingHelper.getDeviceState(mContext) == Constant.DEVICE_STATE_THIRDPARTY_STREAM_PLAYING) {
                    SettingHelper.setDeviceState(mContext, Constant.DEVICE_STATE_READY);
                }
            }
        }
    }

    /**
     * Every non-null player except the net one counts as external, so Bluetooth does too.
     */
    private boolean isExternalConnectPlayer(Player player) {
        return player != null && player != mNetPlayer;
    }

    public boolean isBluetoothPlayerOnline() {
        return mOnlinePlayer != null && mOnlinePlayer == mBluetoothPlayer;
    }

    public boolean isNetPlayerOnline() {
        return mOnlinePlayer != null && mOnlinePlayer == mNetPlayer;
    }

    /**
     * Any value other than the three statuses gives ERROR_PLAYSTATE.
     */
    public static String PlayerStatusToString(int status) {
        return ((status == STATUS_IDLE) ? "STATUS_IDLE"
                : (status == STATUS_WAITING_EXTERNAL_CONNECT) ? "STATUS_WAITING_EXTERNAL_CONNECT"
                : (status == STATUS_BUSY) ? "STATUS_BUSY" : "ERROR_PLAYSTATE");
    }

    /**
     * Reacts to Wi-Fi state broadcasts; onReceive only reads the state and hands the work to
     * EchoExecutor.
     */
    private class WifiStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTED and DISCONNECTED act; any other network state is ignored.
            NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                EchoExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i(TAG + " WifiStatusReceiver, CONNECTED.");
                        // DLNA and AirPlay start on reconnect only while waiting, matching the
                        // Wi-Fi rule in bootAllExternalConnectPlayer.
                        if (mPlayerStatus == STATUS_WAITING_EXTERNAL_CONNECT) {
                            // 启动AirPlay和DLNA
                            mDlnaPlayer.startServer();
                            mAirPortPlayer.startServer();
                        }
                    }
                });
            } else if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                EchoExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Stopping happens in every status, so a busy DLNA or AirPlay session also
                        // loses its server when Wi-Fi drops.
                        Logger.i(TAG + " WifiStatusReceiver, DISCONNECTED.");
                        // 停止AirPlay和DLNA
                        mDlnaPlayer.stopServer();
                        mAirPortPlayer.stopServer();
                    }
                });
            }
        }

    }

    /**
     * Maps mOnlinePlayer by identity to a PLAYER_SORT constant, giving PLAYER_SORT_NULL when
     * nobody is online.
     */
    public int getPlayerSort() {
        int sort = Constant.PLAYER_SORT_NULL;
        if (mOnlinePlayer != null) {
            if (mOnlinePlayer == mNetPlayer) {
                sort = Constant.PLAYER_SORT_NET;
            } else if (mOnlinePlayer == mDlnaPlayer) {
                sort = Constant.PLAYER_SORT_DLNA;
            } else if (mOnlinePlayer == mAirPortPlayer) {
                sort = Constant.PLAYER_SORT_AIRPLAY;
            } else if (mOnlinePlayer == mBluetoothPlayer) {
                sort = Constant.PLAYER_SORT_BLE;
            }
        }
        return sort;
    }

    /**
     * Bluetooth starts regardless of Wi-Fi; without Wi-Fi, DLNA and AirPlay stay down until the
     * receiver's CONNECTED branch starts them, if the window is still open.
     */
    private void bootAllExternalConnectPlayer() {
        Logger.i(TAG + " bootAllExternalConnectPlayer, OnlinePlayer: " + mOnlinePlayer);
        // 启动蓝牙
        mBluetoothPlayer.startServer();
        // 启动DLNA，AirPlay
        if (Utils.isWifiConnected(mContext)) {
            mDlnaPlayer.startServer();
            mAirPortPlayer.startServer();
        } else {
            Log.e(TAG, "boot DlnaPlayer AirPortPlayer failed, wifi disconnected");
        }
    }

    /**
     * Stops all three servers unconditionally, whether or not each one was started.
     */
    private void shutdownAllExternalConnectPlayer() {
        Logger.i(TAG + " shutdownAllExternalConnectPlayer, OnlinePlayer: " + mOnlinePlayer);
        // 关掉蓝牙
        mBluetoothPlayer.stopServer();
        // 关掉Dlna和AirPort
        mDlnaPlayer.stopServer();
        mAirPortPlayer.stopServer();
    }

    /**
     * Keeps only the given player's server running; a player that is none of the four stops
     * nothing.
     */
    private void shutdownOtherExternalConnectPlayer(Player onlinePlayer) {
        Logger.i(TAG + " shutdownOtherExternalConnectPlayer, OnlinePlayer: " + onlinePlayer);
        if (onlinePlayer == mBluetoothPlayer) {
            // 关闭Dlna & AirPort
            mDlnaPlayer.stopServer();
            mAirPortPlayer.stopServer();
        } else if (onlinePlayer == mDlnaPlayer) {
            // 关掉蓝牙 & AirPort
            mBluetoothPlayer.stopServer();
            mAirPortPlayer.stopServer();
        } else if (onlinePlayer == mAirPortPlayer) {
            // 关掉蓝牙 & Dlna
            mBluetoothPlayer.stopServer();
            mDlnaPlayer.stopServer();
        } else if (onlinePlayer == mNetPlayer) {
            // 全部关掉
            mBluetoothPlayer.stopServer();
            mDlnaPlayer.stopServer();
            mAirPortPlayer.stopServer();
        }
    }

    /**
     * NETWORK_STATE_CHANGED_ACTION carries EXTRA_NETWORK_INFO, which WifiStatusReceiver reads.
     */
    private void registerWifiStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiStatusReceiver();
        mContext.registerReceiver(mWifiReceiver, filter);
    }

    private void startWaitExternalConnectTimer() {
        // Removing first keeps a single pending timeout, so each start restarts the full 90
        // seconds instead of adding a second one.
        mHandler.removeMessages(WAIT_EXTERNAL_CONNECT_TIMEOUT);
        // 90秒后超时
        mHandler.sendEmptyMessageDelayed(WAIT_EXTERNAL_CONNECT_TIMEOUT, 90 * 1000);
    }

    /**
     * Does nothing when no timeout is pending; used by every exit from waiting and by destroy.
     */
    private void stopWaitExternalConnectTimer() {
        mHandler.removeMessages(WAIT_EXTERNAL_CONNECT_TIMEOUT);
    }
}
