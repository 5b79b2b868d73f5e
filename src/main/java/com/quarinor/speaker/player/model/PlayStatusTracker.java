/*
 * Turns player state changes and the play, change and stop hooks into reports sent through
 * MessageHelper, the news trackers and a periodic position monitor. handlePlayStateChanged
 * dispatches on the reported state. The before/after hooks read the current position from the
 * player and run the same change and stop paths. Three pieces of state are shared across calls:
 * two per-song flags that handleChangeMusic clears on every change, a PlayTimeInfo whose begin
 * value "0" marks that no play-time session is open, and one scheduled future whose task
 * reschedules itself to repeat position reports.
 */
package com.quarinor.speaker.player.model;

import android.content.Context;
import android.text.TextUtils;

import com.quarinor.speaker.player.EchoExecutor;
import com.quarinor.speaker.player.helpers.MessageHelper;
import com.quarinor.speaker.player.helpers.PlayerVisualizerHelper;
import com.quarinor.speaker.player.helpers.SPHelper;
import com.quarinor.speaker.player.helpers.TxNewsTracker;
import com.quarinor.speaker.player.helpers.ZkNewsTracker;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.statistics.bean.PlayTimeInfo;
import com.quarinor.speaker.player.util.Constant;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlayStatusTracker {
    private static String TAG = PlayStatusTracker.class.getSimpleName();
    /**
     * Seconds between periodic position reports. It is also used when the stored interval is 0.
     */
    private static final int PLAY_POSITION_MONITOR_DEFAULT_INTERVAL = 30;

    private Context mContext;
    private PlayTimeInfo mPlayTimeInfo;
    private EasyPlayer mPlayer;
    private TxNewsTracker mTxNewsTracker;

    /** Used handle song repeat report */
    private boolean mIsReportPlayingSong = false;
    /**
     * Set once a failure has been reported and cleared by handleChangeMusic. handlePlayError
     * always runs handleChangeMusic first, so each error reaches the report.
     */
    private boolean mIsReportPlayFailedSong = false;
    /**
     * Holds at most one pending position report. Start and stop both cancel it before replacing or
     * clearing it.
     */
    private ScheduledFuture mPlayPositionScheduledFuture;
    /**
     * Reports a fresh position read from the player, then schedules itself again. While the
     * monitor runs, a report goes out every interval until stopPlayPositionMonitor cancels the
     * next run.
     */
    private Runnable playPositionTask = new Runnable() {
        @Override
        public void run() {
            doReportPlayingPosition(mPlayer.getPlayPosition());
            startPlayPositionMonitor();
        }
    };

    public PlayStatusTracker(Context context, EasyPlayer player) {
        mPlayTimeInfo = new PlayTimeInfo();
        mContext = context;
        mPlayer = player;
        mTxNewsTracker = new TxNewsTracker(context);
    }

    /**
     * Completed, error and stopped return early because their handlers already send a final
     * stopped position report. Every other state, including unlisted ones, ends by forwarding the
     * given position. Example: MEDIA_PAUSED cancels the monitor, closes the play-time session,
     * sends play state 2 and then reports the position.
     */
    public void handlePlayStateChanged(int state, PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " handlePlayStateChanged, state: " + Constant.MediaStateToString(state));
        if (state == Constant.MEDIA_PLAYING) {
            // startPlayPositionMonitor cancels any pending run, so each playing event restarts the
            // interval from now.
            startPlayPositionMonitor();
            doReportPlayingSong();
            // Opens a session only when none is open, so a repeated playing event keeps the first
            // start time.
            recordPlaytimeStart();
            MessageHelper.reportPlayState(mContext, 1);
        } else if (state == Constant.MEDIA_PREPARING) {
            startPlayPositionMonitor();
        } else if (state == Constant.MEDIA_PAUSED) {
            stopPlayPositionMonitor();
            reportPlaytimeEnd();
            MessageHelper.reportPlayState(mContext, 2);
        } else if (state == Constant.MEDIA_PLAYINGSONG_COMPLETED) {
            // true makes handleChangeMusic count the whole length as listened time.
            handleChangeMusic(true, playPositionInfo);
            return;
        } else if (state == Constant.MEDIA_BUFFERING_START) {
            stopPlayPositionMonitor();
        } else if (state == Constant.MEDIA_BUFFERING_END) {
            startPlayPositionMonitor();
        } else if (state == Constant.MEDIA_PLAY_ERROR) {
            handlePlayError(playPositionInfo);
            return;
        } else if (state == Constant.MEDIA_STOPPED) {
            handlePlayStopped(playPositionInfo);
            return;
        }
        doReportPlayingPosition(playPositionInfo);
    }

    /**
     * Closes tracking of whatever was playing before the new request plays. News tracking starts
     * only when the request carries an item list.
     */
    public void beforePlayMusic(PlayRequestInfo playRequestInfo) {
        Logger.i(TAG + " beforePlayMusic.");
        PlayPositionInfo playPositionInfo = mPlayer.getPlayPosition();
        handlePlayStopped(playPositionInfo);
        if (playRequestInfo.getItemList() != null) {
            mTxNewsTracker.startTrack(playRequestInfo.getAsrResult(), playRequestInfo.getItemList());
        }
    }

    /**
     * On failure, stops the news tracking that beforePlayMusic may have started.
     */
    public void afterPlayMusic(boolean result) {
        if (!result) {
            mTxNewsTracker.stopTrack();
        }
    }

    /**
     * Unlike a stop, a change does not close the play-time session or send news statistics.
     */
    public void beforeChangeMusic() {
        Logger.i(TAG + " beforeChangeMusic.");
        PlayPositionInfo playPositionInfo = mPlayer.getPlayPosition();
        handleChangeMusic(false, playPositionInfo);
    }

    /**
     * A failed change is handled as a stop, which also closes play time and sends the statistics.
     */
    public void afterChangeMusic(boolean result) {
        Logger.i(TAG + " afterChangeMusic result: " + result);
        if (!result) {
            PlayPositionInfo playPositionInfo = mPlayer.getPlayPosition();
            handlePlayStopped(playPositionInfo);
        }
    }

    public void beforeStopMusic() {
        Logger.i(TAG + " beforeStopMusic.");
        PlayPositionInfo playPositionInfo = mPlayer.getPlayPosition();
        handlePlayStopped(playPositionInfo);
    }

    /**
     * Credits listened time, resets both per-song flags, stops the monitor and sends a stopped
     * report. Example: total 200 and play 50 with playCompleted true gives addReadTimeLen(id, 200,
     * 200); with false it gives (id, 200, 50). A null position skips both reports but still resets
     * the flags and the monitor.
     */
    private void handleChangeMusic(boolean playCompleted, PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " handleChangeMusic");
        if (playPositionInfo != null) {
            int voiceLen = playPositionInfo.getTotal_time();
            int playLen = playPositionInfo.getPlay_time();
            if (playCompleted) {
                playLen = voiceLen;
            }
            mTxNewsTracker.addReadTimeLen(playPositionInfo.getMusic_id(), voiceLen, playLen);
            MessageHelper.reportPlayingBaiduMusic(mContext, playPositionInfo);
        }
        clearReportPlayFailedSongFlag();
        clearReportPlayingSongFlag();
        stopPlayPositionMonitor();

        // Changes the passed object in place to stopped with zero times before reporting it.
        // Callers that still hold it see the zeroed values, but its music id is left intact.
        if (playPositionInfo != null) {
            playPositionInfo.setStatus(Constant.MEDIA_STOPPED);
            playPositionInfo.setTotal_time(0);
            playPositionInfo.setPlay_time(0);
            doReportPlayingPosition(playPositionInfo);
        }
    }

    /**
     * Runs the change path first so the failure flag is cleared, then reports the failed song,
     * then closes the play-time session.
     */
    private void handlePlayError(PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " handlePlayError");
        handleChangeMusic(false, playPositionInfo);
        doReportPlayFailedSong(playPositionInfo);

        reportPlaytimeEnd();
    }

    /**
     * Beyond the change path, closes the play-time session and sends the news tracker's
     * statistics.
     */
    private void handlePlayStopped(PlayPositionInfo playPositionInfo) {
        Logger.i(TAG + " handlePlayStopped");
        handleChangeMusic(false, playPositionInfo);

        reportPlaytimeEnd();
        mTxNewsTracker.reportStatistics();
    }

    /**
     * Runs at most once per song. The flag is set even when there is no current song and is
     * cleared only by the next change. Item type 0 also gets music statistics, and ambient light
     * status is sent only when the user setting is on.
     */
    private void doReportPlayingSong() {
        Logger.d(TAG + " doReportPlayingSong.");
        if (!mIsReportPlayingSong) {
            PlaySong playSong = mPlayer.getCurrentSong();
            if (playSong != null) {
                MessageHelper.reportPlaySong(mContext, playSong);
                if (playSong.getItemType() == 0) {
                    MessageHelper.reportPlayingMusicStatistics(mContext, playSong);
                }

                // The stored value under this key is passed to ZkNewsTracker together with the
                // item id.
                String UDID = SPHelper.getStringValue(mContext, "MHD_MUSIC_UDID");
                ZkNewsTracker.mark(playSong.getItemId(), UDID);

                boolean userEnable = PlayerVisualizerHelper.obtain(mContext).getUserEnable();
                if (userEnable) {
                    MessageHelper.reportAmbientLightStatus(mContext,
                            1, userEnable);
                }
            }

            mIsReportPlayingSong = true;
        }
    }

    private void clearReportPlayingSongFlag() {
        Logger.d(TAG + " clearReportPlayingSongFlag.");
        mIsReportPlayingSong = false;
    }

    /**
     * The player has moved on by the time the error arrives, so the failed song is the one in the
     * list that the error's position names, not the current song.
     */
    private void doReportPlayFailedSong(PlayPositionInfo playPositionInfo) {
        Logger.d(TAG + " doReportPlayFailedSong.");
        if (!mIsReportPlayFailedSong) {
            PlaySong failedSong = null;
            // Keeps the last matching song. It stays null when nothing matches, and null is then
            // passed on. The id still matches because handleChangeMusic only zeroes the status and
            // times.
            for (PlaySong song : mPlayer.getPlayAllStates().getPlayList()) {
                if (TextUtils.equals(song.getItemId(), playPositionInfo.getMusic_id())) {
                    failedSong = song;
                }
            }
            MessageHelper.reportPlayFailedSong(mContext, failedSong);

            mIsReportPlayFailedSong = true;
        }
    }

    private void clearReportPlayFailedSongFlag() {
        Logger.d(TAG + " clearReportPlayFailedSongFlag.");
        mIsReportPlayFailedSong = false;
    }

    private void doReportPlayingPosition(PlayPositionInfo playPositionInfo) {
        Logger.d(TAG + " doReportPlayingPosition.");
        MessageHelper.reportPlayingPosition(mContext, playPositionInfo);
    }

    /**
     * A session counts as open while begin is not "0". Type becomes 1 for item type 0 and 2
     * otherwise. It stays unchanged when there is no current song.
     */
    private void recordPlaytimeStart() {
        Logger.i(TAG + " recordPlaytimeStart.");
        if ("0".equals(mPlayTimeInfo.getData().getBegin())) {
            mPlayTimeInfo.getData().setBegin(String.valueOf(System.currentTimeMillis()));
            mPlayTimeInfo.getData().setEnd("0");
            PlaySong currentSong = mPlayer.getCurrentSong();
            if (currentSong != null) {
                if (currentSong.getItemType() == 0) {
                    mPlayTimeInfo.setType(1);
                } else {
                    mPlayTimeInfo.setType(2);
                }
            }
        }
    }

    /**
     * An open session is sent once, with end set to now. It goes to the Bluetooth report if that
     * player is online, otherwise to the music-time report if the net player is online, otherwise
     * nowhere. Begin and end are always reset to "0", so the next playing event opens a new
     * session.
     */
    private void reportPlaytimeEnd() {
        Logger.i(TAG + " reportPlaytimeEnd.");
        if (!"0".equals(mPlayTimeInfo.getData().getBegin())) {
            mPlayTimeInfo.getData().setEnd(String.valueOf(System.currentTimeMillis()));
            if (mPlayer.isBluetoothPlayerOnline()) {
                MessageHelper.reportPlayingBluetoothTime(mContext, mPlayTimeInfo.getData());
            } else if (mPlayer.isNetPlayerOnline()) {
                MessageHelper.reportPlayingMusicTime(mContext, mPlayTimeInfo);
            }
        }

        mPlayTimeInfo.getData().setBegin("0");
        mPlayTimeInfo.getData().setEnd("0");
    }

    /**
     * Schedules a single run. Repetition comes from playPositionTask calling this again. A stored
     * interval of 0 falls back to 30 seconds, so the task is never scheduled to run at once.
     * cancel(false) lets a report that is already running finish.
     */
    private void startPlayPositionMonitor() {
        Logger.i(TAG + " startPlayPositionMonitor.");
        if (mPlayPositionScheduledFuture != null) {
            mPlayPositionScheduledFuture.cancel(false);
            mPlayPositionScheduledFuture = null;
        }

        int interval = SPHelper.getIntValue(mContext,
                "MUSIC_POSTION_REPORT_INTERVAL", PLAY_POSITION_MONITOR_DEFAULT_INTERVAL);
        if (interval == 0) {
            interval = PLAY_POSITION_MONITOR_DEFAULT_INTERVAL;
        }
        mPlayPositionScheduledFuture = EchoExecutor.getInstance().schedule(playPositionTask,
                interval, TimeUnit.SECONDS);
    }

    private void stopPlayPositionMonitor() {
        Logger.i(TAG + " stopPlayPositionMonitor.");
        if (mPlayPositionScheduledFuture != null) {
            mPlayPositionScheduledFuture.cancel(false);
            mPlayPositionScheduledFuture = null;
        }
    }

    /**
     * Maps internal media states to the values 1 to 4. States that are not listed fall into the
     * same value as stopped, error and completed.
     */
    public static int statusConvert(int innerStatus) {
        int playerStatus;
        switch (innerStatus) {
            case Constant.MEDIA_STOPPED:
            case Constant.MEDIA_PLAY_ERROR:
            case Constant.MEDIA_PLAYINGSONG_COMPLETED:
                playerStatus = 4;
                break;
            case Constant.MEDIA_PLAYING:
            case Constant.MEDIA_BUFFERING_END:
                playerStatus = 3;
                break;
            case Constant.MEDIA_PAUSED:
            case Constant.MEDIA_BUFFERING_START:
                playerStatus = 2;
                break;
            case Constant.MEDIA_PREPARING:
                playerStatus = 1;
                break;
            default:
                playerStatus = 4;
                break;
        }
        return playerStatus;
    }
}
