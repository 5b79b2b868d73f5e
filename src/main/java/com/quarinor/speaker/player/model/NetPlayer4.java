/*
 * Implements a network music player on top of MultiMediaPlayer. It holds a playlist page of
 * PlaySong entries, a current position and a play state, and every state change is reported to the
 * listener through setPlayState. Public commands run on the caller's thread and open tracks
 * through a blocking retry loop. Player callbacks are forwarded as Runnables to EchoExecutor and
 * handled by the Handle* methods. Once the current track is fully buffered, the next position is
 * preloaded into the player's preparing slot, so that completion can switch straight to it. Volume
 * fades run as timed messages on a dedicated HandlerThread, and the play mode is stored through
 * SPHelper.
 */
package com.quarinor.speaker.player.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.quarinor.speaker.player.EchoExecutor;
import com.quarinor.speaker.player.helpers.AudioManagerHelper;
import com.quarinor.speaker.player.helpers.MessageHelper;
import com.quarinor.speaker.player.helpers.SPHelper;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.mhdInterface.unisound.MusicClient;
import com.quarinor.speaker.player.mhdInterface.unisound.bean.SongInfo;
import com.quarinor.speaker.player.util.Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NetPlayer4 extends AbsPlayer {
    private static final String TAG = NetPlayer4.class.getSimpleName();
    private static final String SP_NAME_PLAYER_MODE = "PLAYER_MODE";
    /**
     * The active page of songs. mPlayPos, mNextPlayPos and every entry of the shuffle structures
     * are indices into this list, so any replacement of it must also rebuild the shuffle order.
     */
    private List<PlaySong> mPlaylist = new ArrayList<PlaySong>();
    /**
     * A permutation of the playlist indices 0..size-1, giving the order used in shuffle mode.
     */
    private List<Integer> mShufflerPlaylist = new ArrayList<Integer>();
    /**
     * Inverse of mShufflerPlaylist: it maps a playlist index to its place in the shuffled order,
     * so the next or previous shuffled track is one lookup plus one step.
     */
    private HashMap<Integer, Integer> mShufflerIndexMap = new HashMap<Integer, Integer>();
    /**
     * A value of -1 means no current track. getCurrentSongName then returns null, and
     * getPlayPosition returns an empty info.
     */
    private int mPlayPos = -1;
    /**
     * The playlist index loaded into the preparing player by setNextTrack. HandlePlayCompleted
     * adopts it as the current position when the switch succeeds.
     */
    private int mNextPlayPos = -1;
    /**
     * The page number of the list now held. requestNextPage always asks for this value plus one,
     * and ackNewPage overwrites it with the page index it receives.
     */
    private int mReqPage = 1;
    /**
     * Set by play when the first song has item type 1; only then does requestNextPage ask for
     * further pages.
     */
    private boolean mNeedNextPlay = false;
    /**
     * Zero means the page count is unknown. In that case requestNextPage never treats a page as
     * the last one and keeps asking.
     */
    private int mTotalPage = 0;
    // 0: stopped, 1: playing, 2: paused, 3: changed, 4: error, 5: completed, 6/7: buffering start/end
    private int mPlayState = Constant.MEDIA_STOPPED;
    /**
     * Counts consecutive failed prepares inside openCurrent and scales its sleep between tries.
     * Every exit path of openCurrent and prepareCurrent's success path set it back to 0.
     */
    private int mOpenFailedCounter = 0;
    /**
     * Counts error recoveries in HandlePlayError. getPlayPosition clears it whenever the player
     * reports it is playing, so the limit counts failures since the last time audio was heard.
     */
    private int mPlayFailedCounter = 0;

    /**
     * Retry limits for opens started by commands and by completion. HandlePlayError passes its
     * own, smaller values (1 retry, 1000 ms).
     */
    private static final int DEFAULT_OPEN_RETRY_COUNT = 4;
    private static final int DEFAULT_OPEN_RETRY_TIME = 3 * 1000;

    private Context mContext;

    /**
     * The handler thread is started before the handler is built, because the handler needs that
     * thread's Looper. mPlayer must exist before any command, since most methods use it without a
     * null check.
     */
    public NetPlayer4(Context context) {
        mContext = context;
        mHandlerThread = new HandlerThread("NetPlayerHandler", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mPlayerHandler = new MusicPlayerHandler(mHandlerThread.getLooper());
        mPlayer = new MultiMediaPlayer(mContext);

        // A stored 0 is taken as "no saved mode" and is replaced by the default below.
        int playMode = SPHelper.getIntValue(context, SP_NAME_PLAYER_MODE);
        if (playMode == 0) {
            // default: play in order
            playMode = Constant.PLAY_MODE_DEFAULT;
        }
        mPlayMode = playMode;
        // The audio manager and its helper are used only by the audio-focus methods near the end
        // of the class.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManagerHelper = new AudioManagerHelper();
    }

    @Override
    public boolean play(final PlayRequestInfo playRequestInfo, boolean startSelf) {
        boolean isSuc = false;
        Logger.i(TAG + " play song: " + playRequestInfo + " PlayState: " + Constant.MediaStateToString(mPlayState));
        if (playRequestInfo != null) {
            // clearPlayList writes STOPPED straight into mPlayState, without notifying the
            // listener.
            clearPlayList();
            mPlaylist.addAll(playRequestInfo.getItemList());
            shufflePlayListList(0);

            if (mPlaylist.size() == 0) {
                Logger.i(TAG + " No Song in List. ");
                stopInternal(true);
            } else {
                PlaySong ps = mPlaylist.get(0);
                // Paging is switched on only by the first item's type. The counters are reset so
                // that the first page request asks for page 2 and the total is unknown until
                // ackNewPage supplies it.
                mNeedNextPlay = ps.getItemType() == 1;
                if (mNeedNextPlay) {
                    mReqPage = 1;
                    mTotalPage = 0;
                }
                mPlayPos = playRequestInfo.getIndex();

                // The fade is cancelled first so the new track starts at full volume.
                // stopInternal(false) then releases the old track without reporting STOPPED
                // between tracks.
                stopFade();
                stopInternal(false);
                // On failure, goToPosition has already set MEDIA_PLAY_ERROR, so the queued
                // HandlePlayError sees the error state and counts the failure.
                isSuc = goToPosition(mPlayPos, startSelf, DEFAULT_OPEN_RETRY_COUNT, DEFAULT_OPEN_RETRY_TIME);
                if (!isSuc) {
                    // play failed
                    EchoExecutor.getInstance().execute(playErrorTask);
                }
            }
        } else {
            Logger.i(TAG + " playRequestInfo is null. ");
            stopInternal(true);
        }
        return isSuc;
    }

    @Override
    public boolean playIndex(int index, boolean startSelf) {
        boolean isSuc = false;
        Logger.i(TAG + " command: playIndex: index:" + index + " PlayState: " + Constant.MediaStateToString(mPlayState));
        if (index >= 0) {
            mPlayPos = index;

            stopFade();
            stopInternal(false);
            isSuc = goToPosition(mPlayPos, startSelf, DEFAULT_OPEN_RETRY_COUNT, DEFAULT_OPEN_RETRY_TIME);
            if (!isSuc) {
                // play failed
                EchoExecutor.getInstance().execute(playErrorTask);
            }
        } else {
            Logger.w(TAG + " index error.");
            stopInternal(true);
        }
        return isSuc;
    }

    @Override
    public boolean startFadeIn(long fadeDuration) {
        boolean isSuc = false;
        Logger.i(TAG + " command: startFadeIn: " + fadeDuration + " PlayState: " + Constant.MediaStateToString(mPlayState));
        // This field is shared with stopFadeOut; each fade reads it when it posts its *_ENDED
        // message.
        mfadeDuration = fadeDuration;
        
        if(startInternal()){
            startFadeIn();
            isSuc = true;
        }
        
        return isSuc;
    }

    @Override
    public boolean stopFadeOut(long fadeDuration) {
        boolean isSuc = false;
        Logger.i(TAG + " command: stopFadeOut: " + fadeDuration + " PlayState: " + Constant.MediaStateToString(mPlayState));
        if (mPlayState != Constant.MEDIA_STOPPED) {
            mfadeDuration = fadeDuration;
            
            startFadeOut();
            setPlayState(Constant.MEDIA_STOPPED);
            isSuc = true;
        }
        
        return isSuc;
    }

    @Override
    public boolean playPre(boolean startSelf) {
        boolean isSuc = false;
        Logger.i(TAG + " playPre PlayState: " + Constant.MediaStateToString(mPlayState));
        if (mPlayState != Constant.MEDIA_STOPPED) {
            stopFade();

            isSuc = gotoPrevious(true, startSelf, DEFAULT_OPEN_RETRY_COUNT, DEFAULT_OPEN_RETRY_TIME);
            if (!isSuc) {
                // play failed
                EchoExecutor.getInstance().execute(playErrorTask);
            }
        }
        return isSuc;
    }

    @Override
    public boolean playNext(boolean startSelf) {
        boolean isSuc = false;
        Logger.i(TAG + " playNext PlayState: " + Constant.MediaStateToString(mPlayState));
        if (mPlayState != Constant.MEDIA_STOPPED) {
            stopFade();

            isSuc = gotoNext(true, startSelf, DEFAULT_OPEN_RETRY_COUNT, DEFAULT_OPEN_RETRY_TIME);
            if (!isSuc) {
                // play failed
                EchoExecutor.getInstance().execute(playErrorTask);
            }
        }
        return isSuc;
    }

    @Override
    public void startServer() {
    }

    @Override
    public void stopServer() {
    }

    @Override
    public void destroy() {
        Logger.i(TAG + " destroy. PlayState: " + Constant.MediaStateToString(mPlayState));
        stopFade();

        destroyInternal();
    }

    @Override
    public boolean start() {
        boolean isSuc = false;
        Logger.i(TAG + " start PlayState: " + Constant.MediaStateToString(mPlayState));
        if (startInternal()) {
            stopFade();
            isSuc = true;
        }
        return isSuc;
    }

    @Override
    public boolean pause() {
        boolean isSuc = false;
        Logger.i(TAG + " pause PlayState: " + Constant.MediaStateToString(mPlayState));

        if (pauseInternal()) {
            stopFade();
            isSuc = true;
        }
        return isSuc;
    }

    @Override
    public boolean stop() {
        Logger.i(TAG + " stop PlayState: " + Constant.MediaStateToString(mPlayState));

        stopFade();
        stopInternal(true);
        clearPlayList();
        return true;
    }

    @Override
    public boolean isPlaying() {
        return (mPlayState == Constant.MEDIA_PLAYING);
    }

    @Override
    public boolean setPlayMode(int playmode) {
        Logger.i(TAG + " command: setPlayMode, mode = " + playmode + " PlayState: " + Constant.MediaStateToString(mPlayState));

        boolean isSucc = super.setPlayMode(playmode);
        if (isSucc) {
            SPHelper.setIntValue(mContext, SP_NAME_PLAYER_MODE, playmode);

            // The preloaded next track was chosen under the old mode, so it is dropped, and
            // completion falls back to gotoNext until buffering preloads again.
            mPlayer.stopParparingPlayer();
            // Shuffle
            if (playmode == Constant.PLAY_MODE_LIST_SHUFFLE) {
                shufflePlayListList(mPlayPos);
            }
        }
        return isSucc;
    }

    @Override
    public PlaySong getCurrentSongName() {
        PlaySong tempPlaySong = null;
        if (mPlayPos >= 0 && mPlayPos < mPlaylist.size()) {
            tempPlaySong = mPlaylist.get(mPlayPos);
        }
        return tempPlaySong;
    }

    @Override
    public PlayAllStates getPlayAllStates() {
        return new PlayAllStates(mPlayMode, mPlayState, mPlayPos, mPlaylist);
    }

    @Override
    public PlayPositionInfo getPlayPosition() {
        PlayPositionInfo info = new PlayPositionInfo();
        PlaySong ps = getCurrentSongName();
        if (ps != null) {
            info.setMusic_id(ps.getItemId());
            // In the completed state the reported play time equals the duration. For a 180000 ms
            // track, both fields read 180000, so a finished song shows as fully played.
            if (mPlayState == Constant.MEDIA_PLAYINGSONG_COMPLETED) {
                info.setPlay_time(mPlayer.duration());
                info.setTotal_time(mPlayer.duration());
            } else {
                info.setPlay_time(mPlayer.position());
                info.setTotal_time(mPlayer.duration());
            }
            info.setStatus(mPlayState);
            info.setTimestamp(String.valueOf(System.currentTimeMillis()));

            // Because every state report passes through here, any report made while audio is
            // actually playing resets HandlePlayError's failure count.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayFailedCounter = 0;
            }
        }
        return info;
    }

    private MultiMediaPlayer mPlayer;
    private HandlerThread mHandlerThread;
    private MusicPlayerHandler mPlayerHandler;
    private AudioManager mAudioManager;
    private AudioManagerHelper mAudioManagerHelper;

    @Override
    public void ackNewPage(PlayRequestInfo playRequestInfo) {
        Logger.i(TAG + " ackNewPage: " + playRequestInfo + " PlayState: " + Constant.MediaStateToString(mPlayState));

        if (playRequestInfo == null) {
            Logger.i(TAG + " ackNewPage is null. ");
            return;
        }
        mTotalPage = playRequestInfo.getTotalPage();
        Logger.i(TAG + " ackNewPage mTotalPage: " + mTotalPage);
        if (playRequestInfo.getItemList() != null && playRequestInfo.getItemList().size() > 0) {
            Logger.i(TAG + " playRequestInfo.getItemList().size():" + playRequestInfo.getItemList().size());
            // The structures are cleared directly rather than through clearPlayList, so mPlayPos,
            // the play state and the counters survive the page swap.
            mPlaylist.clear();
            mShufflerPlaylist.clear();
            mShufflerIndexMap.clear();
            mPlaylist.addAll(playRequestInfo.getItemList());
            shufflePlayListList(0);
            mReqPage = playRequestInfo.getPageIndex();
            Logger.i(TAG + " ackNewPage mReqPage: " + mReqPage);

            // If curItemId is empty or not found, mPlayPos keeps its old number, which now points
            // into the new list.
            String curItemId = playRequestInfo.getCurItemId();
            if (!TextUtils.isEmpty(curItemId)) {
                for (int i = 0; i < mPlaylist.size(); i++) {
                    PlaySong ps = mPlaylist.get(i);
                    if (curItemId.equals(ps.getItemId())) {
                        mPlayPos = i;
                        break;
                    }
                }
            }
            Logger.i(TAG + "  get mPlayPos :" + mPlayPos);
            // the playing track keeps on in the new list, under its new position
            mPlayer.setCurrentSongPos(mPlayPos);
        } else {
            Logger.i(TAG + " No Song in List. ");
        }
    }

    /**
     * Resets the list, both positions, the counters and the state. The state is written directly,
     * so no listener call is made.
     */
    private void clearPlayList() {
        mPlaylist.clear();
        mShufflerPlaylist.clear();
        mShufflerIndexMap.clear();
        mPlayPos = -1;
        mNextPlayPos = -1;
        mPlayState = Constant.MEDIA_STOPPED;
        mOpenFailedCounter = 0;
        mPlayFailedCounter = 0;
    }

    private void destroyInternal() {
        Logger.d(TAG + " Destroying Player.");
        // removeCallback to make sure there's nothing left
        mPlayerHandler.removeCallbacksAndMessages(null);
        // quit is called only on API levels that pass this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            mHandlerThread.quit();
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Releases the player only if it holds an initialized source. goToIdle selects whether STOPPED
     * is reported: true for a real stop, false when another track is about to be opened.
     */
    private void stopInternal(boolean goToIdle) {
        Logger.d(TAG + " Stopping playback, goToIdle = " + goToIdle);
        if (mPlayer.isInitialized()) {
            mPlayer.stop();
            mPlayer.release();
        }

        if (goToIdle) {
            setPlayState(Constant.MEDIA_STOPPED);
        }
    }

    /**
     * Clamps the target to the range [0, duration]. For example, -500 becomes 0, and 200000 with a
     * 180000 ms track becomes 180000. The player's seek result is passed back, and
     * HandleUrlValidTimeout treats -1 as failure.
     */
    private int seekInternal(int whereto) {
        if (whereto < 0) {
            whereto = 0;
        } else if (whereto > mPlayer.duration()) {
            whereto = mPlayer.duration();
        }
        return mPlayer.seek(whereto);
    }

    /**
     * Refused in STOPPED and PLAY_ERROR, so after stop() or a failed open, only play, playIndex or
     * a recovery can make sound again. PLAYING is reported only if the player's start succeeds.
     */
    private boolean startInternal() {
        boolean ret = false;
        Logger.d(TAG + " Starting playback");
        if (mPlayState != Constant.MEDIA_STOPPED && mPlayState != Constant.MEDIA_PLAY_ERROR) {
            Logger.d(TAG + " startInternal start play");
            ret = mPlayer.start();
            if (ret) {
                setPlayState(Constant.MEDIA_PLAYING);
            }
        }
        return ret;
    }

    /**
     * Uses the same state gate as startInternal; PAUSED is reported only when the player's pause
     * succeeds.
     */
    private boolean pauseInternal() {
        boolean ret = false;
        Logger.d(TAG + " Pausing playback");
        if (mPlayState != Constant.MEDIA_STOPPED && mPlayState != Constant.MEDIA_PLAY_ERROR) {
            ret = mPlayer.pause();
            if (ret) {
                setPlayState(Constant.MEDIA_PAUSED);
            }
        }
        return ret;
    }

    /**
     * getNextPosition returns -1 only for an empty list, and then nothing changes. On success the
     * listener sees PREPARING, then (when playAfterPrepared is true) PLAYING. requestNextPage runs
     * whether or not the open succeeded.
     */
    private boolean gotoNext(boolean force, boolean playAfterPrepared, int retryCount, int retryTime) {
        boolean ret = false;
        Logger.d(TAG + " Going to next track");

        // force=false lets single-cycle mode return the same position; this is how
        // HandlePlayCompleted repeats one track.
        int pos = getNextPosition(force);
        if (pos >= 0) {
            setAndRecordPlayPos(pos);
            ret = openCurrent(playAfterPrepared, false, retryCount, retryTime);
            if (ret) {
                setPlayState(Constant.MEDIA_PREPARING);
                doReportPlayingSong2();

                if (playAfterPrepared) {
                    setPlayState(Constant.MEDIA_PLAYING);
                }
            } else {
                Logger.d(TAG + " gotoNext Error");
                setPlayState(Constant.MEDIA_PLAY_ERROR);
            }
            requestNextPage(pos);

        }
        return ret;
    }

    /**
     * Acts only when paging is on and the mode is list cycle, once the position reaches the last
     * two entries. Example: with 20 songs, positions 18 and 19 both ask for mReqPage+1, until
     * ackNewPage advances mReqPage. With mReqPage 3 and mTotalPage 3, the next page would be 4 >
     * 3, so nothing is requested.
     */
    private void requestNextPage(int pos) {
        // next page
        Logger.d(TAG + " mNeedNextPlay:" + mNeedNextPlay);
        Logger.d(TAG + " mPlayMode:" + mPlayMode);
        if (mNeedNextPlay && mPlayMode == Constant.PLAY_MODE_LIST_CYCLE) {
            Logger.d(TAG + " pos:" + pos);
            Logger.d(TAG + " mPlaylist.size():" + mPlaylist.size());
            Logger.d(TAG + " totalPage:" + mTotalPage);
            if (mPlaylist.size() >= 2 && pos >= mPlaylist.size() - 2) {
                Logger.d(TAG + " ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

                int nextReqPage = mReqPage + 1;

                Logger.d(TAG + " nextReqPage:" + nextReqPage);
                if (mTotalPage != 0 && nextReqPage > mTotalPage) {
                    // last page

                    Logger.d(TAG + " is last page");
                } else {

                    // ackNewPage is the method that takes in the page fetched for this request.
                    mPlayerListener.onReqNewPage(nextReqPage);
                }
            }
        }
    }

    /**
     * Works like gotoNext with a given position, but it does not call doReportPlayingSong2. It
     * still runs the paging check for the new position.
     */
    private boolean goToPosition(int pos, boolean playAfterPrepared, int retryCount, int retryTime) {
        boolean ret;
        setAndRecordPlayPos(pos);
        ret = openCurrent(playAfterPrepared, false, retryCount, retryTime);
        if (ret) {
            setPlayState(Constant.MEDIA_PREPARING);

            if (playAfterPrepared) {
                setPlayState(Constant.MEDIA_PLAYING);
            }
        } else {
            Logger.d(TAG + " goToPosition Error");
            setPlayState(Constant.MEDIA_PLAY_ERROR);
        }
        requestNextPage(pos);
        return ret;
    }

    /**
     * Builds the identity order and shuffles it, then records the inverse. Example: for 3 songs,
     * [0, 1, 2] may become [2, 0, 1], giving the map {2: 0, 0: 1, 1: 2}. An empty list leaves both
     * structures empty.
     */
    private void shufflePlayListList(int firstIndex) {
        mShufflerPlaylist.clear();
        mShufflerIndexMap.clear();
        for (int i = 0; i < mPlaylist.size(); i++) {
            mShufflerPlaylist.add(i);
        }
        Collections.shuffle(mShufflerPlaylist);

        for (int i = 0; i < mShufflerPlaylist.size(); i++) {
            mShufflerIndexMap.put(mShufflerPlaylist.get(i), i);
        }
        Logger.d(TAG + " shufflePlayListList " + mShufflerPlaylist + " ShufflerIndexMap: " + mShufflerIndexMap);
    }

    /**
     * Sets mPlayPos directly and, unlike gotoNext, does not run the paging check. The pos >= 0
     * guard stops the sequential branch, which yields size-1 = -1 on an empty list.
     */
    private boolean gotoPrevious(boolean force, boolean playAfterPrepared, int retryCount, int retryTime) {
        boolean ret = false;
        Logger.d(TAG + " Going to previous track");
        int pos = getPreviousPlayPosition(force, true);
        if (pos >= 0) {
            mPlayPos = pos;
            ret = openCurrent(playAfterPrepared, false, retryCount, retryTime);
            if (ret) {

                setPlayState(Constant.MEDIA_PREPARING);
                doReportPlayingSong2();

                if (playAfterPrepared) {
                    setPlayState(Constant.MEDIA_PLAYING);
                }
            } else {

                setPlayState(Constant.MEDIA_PLAY_ERROR);
            }
        }
        return ret;
    }

    /**
     * All state changes pass through here. Each one gives the listener a fresh PlayPositionInfo,
     * and building it may reset mPlayFailedCounter.
     */
    private void setPlayState(int newState) {
        Logger.d(TAG + " set new PlayState: " + newState);
        mPlayState = newState;
        if (mPlayerListener != null) {
            mPlayerListener.onMediaState(NetPlayer4.this, mPlayState, getPlayPosition());
        }
    }

    private void setAndRecordPlayPos(int nextPos) {
        mPlayPos = nextPos;
        Logger.d(TAG + " setAndRecordPlayPos: play position = " + mPlayPos);
        Logger.d(TAG + " playlist size = " + mPlaylist.size());
    }

    /**
     * Success means the player holds an initialized source after setCurrentTrack. A failure
     * releases whatever was set up, without reporting STOPPED, so the next try starts clean.
     */
    private boolean prepareCurrent(int position, boolean playAfterPrepared, boolean isBlocking) {
        boolean ret = false;
        Logger.d(TAG + " prepareCurrent position: " + position + " playAfterPrepared: " + playAfterPrepared
                + " sync: " + isBlocking);

        setCurrentTrack(position, playAfterPrepared, isBlocking);
        if (mPlayer.isInitialized()) {
            mOpenFailedCounter = 0;
            ret = true;
        } else {
            stopInternal(false);
        }
        return ret;
    }

    /**
     * The retry loop. After each failure it stops once the counter reaches retryCount or retryTime
     * ms have passed; otherwise it sleeps counter*100 ms. With the defaults 4 and 3000, the sleeps
     * are 0, 100, 200 and 300 ms, and the fifth failure gives up: five tries, fewer if slow tries
     * use up 3 s. An empty list returns false without trying.
     */
    private boolean openCurrent(boolean playAfterPrepared, boolean isblocking, int retryCount, int retryTime) {
        boolean ret = false;
        if (mPlaylist.size() != 0) {
            boolean openFailed = true;
            long startTime = System.currentTimeMillis();
            while (true) {
                boolean ok = prepareCurrent(mPlayPos, playAfterPrepared, isblocking);
                if (!ok) {
                    if (mOpenFailedCounter >= retryCount) {
                        mOpenFailedCounter = 0;
                        Logger.w(TAG + " Failed to open file for playback");
                        break;
                    } else {
                        try {
                            Logger.w(TAG + " Fail to open file for playback Counter: " + mOpenFailedCounter);
                            long curTime = System.currentTimeMillis();
                            if (curTime - startTime >= retryTime) {
                                mOpenFailedCounter = 0;
                                Logger.w(TAG + " Failed to open file for playback");
                                break;
                            }
                            Thread.sleep(mOpenFailedCounter * 100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            mOpenFailedCounter = 0;
                            Logger.w(TAG + " Failed to open file for playback");
                            break;
                        }

                        mOpenFailedCounter++;
                        continue;
                    }
                }

                openFailed = false;
                break;
            }

            if (!openFailed) {
                if (playAfterPrepared) {
                    Logger.d(TAG + " openCurrent start play");
                    // ret reports only the open; the result of this start is not checked.
                    mPlayer.start();
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Source lookup has three cases: the song's own URL; a URL fetched through MusicClient, which
     * also fills in artist and album; or a null source. The listeners are attached before
     * setDataSource, so events raised while preparing reach this class.
     */
    private void setCurrentTrack(int position, boolean playAfterPrepared, boolean isBlocking) {
        mPlayPos = position;
        Logger.d(TAG + " setCurrentTrack: play position = " + mPlayPos);
        if (mPlayPos >= 0 && mPlaylist != null && mPlayPos < mPlaylist.size()) {
            PlaySong ps = mPlaylist.get(mPlayPos);
            if (ps.getUrl() != null && !ps.getUrl().equals("")) {
                Logger.d(TAG + " setCurrentTrack: play name = " + ps.getTitle());
                mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                mPlayer.setOnCompletionListener(onCompleted);
                mPlayer.setOnErrorListener(onErrorListener);
                mPlayer.setOnPlayTimeOutListener(onPlayTimeOutListener);
                mPlayer.setOnInfoListener(onInfoListener);
                mPlayer.setOnPreparedListener(onPreparedListener);
                mPlayer.setDataSource(ps.getUrl(), mPlayPos, isBlocking);
                return;
            }
            // no url in the song, fetch the remote link
            String udid = SPHelper.getStringValue(mContext, "MHD_MUSIC_UDID");
            SongInfo songInfo = MusicClient.getInstance().getMusicUrl(ps.getItemId(), udid);
            if (songInfo != null) {
                Logger.d(TAG + " get remote link, setCurrentTrack: play name = " + songInfo.getTitle());
                if (!TextUtils.isEmpty(songInfo.getArtist())) {
                    ps.setArtist(songInfo.getArtist());
                }
                if (!TextUtils.isEmpty(songInfo.getAlbum())) {
                    ps.setAlbum(songInfo.getAlbum());
                }
                mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                mPlayer.setOnCompletionListener(onCompleted);
                mPlayer.setOnErrorListener(onErrorListener);
                mPlayer.setOnPlayTimeOutListener(onPlayTimeOutListener);
                mPlayer.setOnInfoListener(onInfoListener);
                mPlayer.setOnPreparedListener(onPreparedListener);
                mPlayer.setDataSource(songInfo.getUrl(), mPlayPos, isBlocking);
                return;
            }
        }
        // no playable song
        mPlayer.setDataSource(null, mPlayPos, isBlocking);
    }

    // play mode 1: shuffle, 3: single loop, otherwise in order
    private int getNextPosition(boolean force) {
        // An empty list gives -1. Without force, single-cycle mode repeats the current position.
        // Every other mode steps forward and wraps at the end.
        int pos = 0;
        if (mPlaylist != null && !mPlaylist.isEmpty()) {
            if (force || mPlayMode != Constant.PLAY_MODE_SINGLE_CYCLE) {
                if (mPlayMode == Constant.PLAY_MODE_LIST_SHUFFLE) {
                    // Steps one place along the shuffled order and wraps from the last entry to
                    // the first; a mPlayPos outside the list (no key of mShufflerIndexMap) starts
                    // the order from its first entry. For example, order [2, 0, 1] with mPlayPos 0
                    // gives shuffle index 1, so the next position is 1.
                    Integer shuffleIndex = mShufflerIndexMap.get(mPlayPos);
                    if (shuffleIndex == null || shuffleIndex >= (mShufflerPlaylist.size() - 1)) {
                        shuffleIndex = 0;
                    } else {
                        shuffleIndex++;
                    }
                    pos = mShufflerPlaylist.get(shuffleIndex);
                } else {
                    // Sequential step with wrap-around: with 5 songs, position 4 gives 0 and
                    // position 2 gives 3. A position of -1 gives 0.
                    if (mPlayPos < mPlaylist.size() - 1) {
                        pos = mPlayPos + 1;
                    } else {
                        pos = 0;
                    }
                }
            } else {
                // In single cycle with no current track (-1), the default 0 is kept, so the first
                // song plays.
                if (mPlayPos >= 0) {
                    pos = mPlayPos;
                }
            }
        } else {
            pos = -1;
        }
        return pos;
    }

    /**
     * Shuffle mode steps back along the shuffled order and wraps to its last entry. For example,
     * with the order [2, 0, 1] and mPlayPos 2 (shuffle index 0), it wraps to index 2 and returns
     * position 1. Without force, single cycle returns the current position. Otherwise it steps
     * back and wraps from 0 to size-1.
     */
    private int getPreviousPlayPosition(boolean force, boolean removeFromHistory) {
        int position = 0;
        // position decrease when previous
        if (mPlayMode == Constant.PLAY_MODE_LIST_SHUFFLE) {
            Integer shuffleIndex = mShufflerIndexMap.get(mPlayPos);
            if (shuffleIndex != null && shuffleIndex > 0) {
                shuffleIndex--;
            } else {
                shuffleIndex = mShufflerPlaylist.size() - 1;
            }
            position = mShufflerPlaylist.get(shuffleIndex);
        } else if (!force && mPlayMode == Constant.PLAY_MODE_SINGLE_CYCLE) {
            if (mPlayPos < 0) {
                position = 0;
            } else {
                position = mPlayPos;
            }
        } else {
            if (mPlayPos > 0) {
                position = mPlayPos - 1;
            } else {
                position = mPlaylist.size() - 1;
            }
        }
        return position;
    }

    private int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    private int getPlayPos() {
        return mPlayPos;
    }

    /**
     * Returns null unless the position is in range and the player is also initialized.
     */
    private String getCurrentTrackName() {
        String tempString = null;
        if (mPlayPos >= 0 && mPlayPos < mPlaylist.size() && mPlayer.isInitialized()) {
            tempString = mPlaylist.get(mPlayPos).getTitle();
        }
        return tempString;
    }

    /**
     * Runs on mHandlerThread. The two volume fields persist between messages, and FADEDOWN_ENDED
     * and FADEUP_ENDED put them back to 1.0 and 0.0.
     */
    private final class MusicPlayerHandler extends Handler {

        public MusicPlayerHandler(Looper looper) {
            super(looper);
        }

        private float mFadeOutVolume = 1.0f;
        private float mFadeInVolume = 0.0f;

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
            case FADEDOWN:
                // Each step lowers the volume by 0.05 every 10 ms and stops at the 0.2 floor, so a
                // ramp from 1.0 takes roughly 16 steps, about 160 ms plus scheduling delay.
                mFadeOutVolume = mFadeOutVolume - 0.05f;
                if (mFadeOutVolume > 0.2f) {
                    sendEmptyMessageDelayed(FADEDOWN, 10);
                } else {
                    mFadeOutVolume = 0.2f;
                }
                mPlayer.setVolume(mFadeOutVolume);
                break;
            case FADEUP:
                // Each step raises the volume by 0.01 every 10 ms up to 1.0, about 100 steps or
                // roughly one second from silence.
                mFadeInVolume = mFadeInVolume + 0.01f;
                if (mFadeInVolume < 1.0f) {
                    sendEmptyMessageDelayed(FADEUP, 10);
                } else {
                    mFadeInVolume = 1.0f;
                }
                mPlayer.setVolume(mFadeInVolume);
                break;
            case FADEDOWN_ENDED:
                // The actual stop runs on EchoExecutor, not on this handler thread, and reports
                // STOPPED again through stopInternal(true).
                EchoExecutor.getInstance().execute(stopTask);
                mFadeOutVolume = 1.0f;
                mFadeInVolume = 0.0f;
                mPlayer.setVolume(1.0f);
                break;
            case FADEUP_ENDED:
                // A ramp still running would start again from silence after the reset below.
                removeMessages(FADEUP);
                mFadeOutVolume = 1.0f;
                mFadeInVolume = 0.0f;
                mPlayer.setVolume(1.0f);
                break;
            default:
                break;
            }
        }
    }

    /**
     * These Runnables move player callbacks and error handling onto EchoExecutor. Each one calls a
     * single handler, except multiMediaPlayErrorTask, which also sets the error state first.
     */
    private Runnable stopTask = new Runnable() {
        public void run() {
            stopInternal(true);
        };
    };

    private Runnable playerBufferingCompletedTask = new Runnable() {
        public void run() {
            HandlePlayerBufferingCompleted();
        };
    };

    private Runnable playCompletedTask = new Runnable() {
        public void run() {
            HandlePlayCompleted();
        };
    };

    private Runnable multiMediaPlayErrorTask = new Runnable() {
        public void run() {
            // error state marks the play error, HandlePlayError then retries
            setPlayState(Constant.MEDIA_PLAY_ERROR);
            HandlePlayError();
        };
    };

    private Runnable playErrorTask = new Runnable() {
        public void run() {
            HandlePlayError();
        };
    };

    private Runnable urlValidTimeoutTask = new Runnable() {
        public void run() {
            HandleUrlValidTimeout();
        };
    };

    private Runnable mediaInfoBufferingStartTask = new Runnable() {
        public void run() {
            HandleMediaInfoBufferingStart();
        };
    };

    private Runnable mediaInfoBufferingEndTask = new Runnable() {
        public void run() {
            HandleMediaInfoBufferingEnd();
        };
    };
    
    private Runnable playerPreparedTask = new Runnable() {
        public void run() {
            HandlePlayerPrepared();
        };
    };

    /**
     * Each completion is handed to EchoExecutor; the handling itself is in HandlePlayCompleted.
     */
    private MultiMediaPlayer.OnCompletionListener onCompleted = new MultiMediaPlayer.OnCompletionListener() {
        public void onCompletion(MultiMediaPlayer mp) {
            EchoExecutor.getInstance().execute(playCompletedTask);
        }
    };

    private MultiMediaPlayer.OnErrorListener onErrorListener = new MultiMediaPlayer.OnErrorListener() {
        // Every player error goes to the same task, whatever the what and extra codes are.
        public boolean onError(MultiMediaPlayer mp, int what, int extra) {
            EchoExecutor.getInstance().execute(multiMediaPlayErrorTask);
            return true;
        }
    };

    private MultiMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MultiMediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MultiMediaPlayer mp, int percent) {
            // Only full buffering of the current track triggers the preload of the next track.
            if (percent == 100) {
                EchoExecutor.getInstance().execute(playerBufferingCompletedTask);
            }
        }

    };

    /**
     * A preparing timeout and a buffering-pause timeout are both handled as play errors. A
     * URL-valid timeout instead reopens the current song in HandleUrlValidTimeout.
     */
    private MultiMediaPlayer.OnPlayTimeOutListener onPlayTimeOutListener = new MultiMediaPlayer.OnPlayTimeOutListener() {
        public void onPreParingTimeOut(MultiMediaPlayer mp) {
            EchoExecutor.getInstance().execute(multiMediaPlayErrorTask);
        }

        public void onBufferingPauseTimeOut(MultiMediaPlayer mp) {
            EchoExecutor.getInstance().execute(multiMediaPlayErrorTask);
        }

        public void onUrlValidTimeOut(MultiMediaPlayer mp) {
            EchoExecutor.getInstance().execute(urlValidTimeoutTask);
        }

    };

    private MultiMediaPlayer.OnInfoListener onInfoListener = new MultiMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MultiMediaPlayer mp, int what, int extra) {
            // Only buffering start and end are turned into play states; every other info code is
            // ignored.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                EchoExecutor.getInstance().execute(mediaInfoBufferingStartTask);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                EchoExecutor.getInstance().execute(mediaInfoBufferingEndTask);
            }

            return false;
        }

    };

    private MultiMediaPlayer.OnPreparedListener onPreparedListener = new MultiMediaPlayer.OnPreparedListener() {

        @Override
        public boolean onPrepared(MultiMediaPlayer mp) {
            EchoExecutor.getInstance().execute(playerPreparedTask);
            return false;
        }

    };

    /**
     * Preloads only if nothing is preparing yet. force=false means single-cycle mode preloads the
     * same track again.
     */
    private void HandlePlayerBufferingCompleted() {
        if (!mPlayer.isParparingNext()) {
            int pos = getNextPosition(false);
            openNext(pos, false);
        }
    }

    /**
     * Makes at most 11 attempts. After attempt n fails it sleeps n*100 ms while less than 5000 ms
     * have passed since the first try, and gives up after the 11th failure or once 5 s have
     * passed. Success is judged by mPlayer.isParparingNext().
     */
    private boolean openNext(int pos, boolean isBlocking) {
        boolean ret;
        if (mPlaylist.size() != 0) {
            final int OPEN_COUNTER = 10;
            // Any earlier preload is dropped first, so only one next track is ever being prepared.
            mPlayer.stopParparingPlayer();
            boolean openFailed = true;
            int failedCounter = 0;
            long startTime = System.currentTimeMillis();
            while (true) {
                setNextTrack(pos, isBlocking);
                boolean ok = mPlayer.isParparingNext();
                if (ok) {
                    openFailed = false;
                    break;
                } else {
                    if (failedCounter++ < OPEN_COUNTER) {
                        try {
                            Logger.w(TAG + " Fail to open Nextfile for playback Counter: " + failedCounter);
                            long curTime = System.currentTimeMillis();
                            if (curTime - startTime < 5000) {
                                Thread.sleep(failedCounter * 100);
                            } else {
                                Logger.w(TAG + " Failed to open Nextfile for playback");
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Logger.w(TAG + " Failed to open Nextfile for playback");
                            break;
                        }
                        continue;
                    } else {
                        Logger.w(TAG + " Failed to open Nextfile for playback");
                        break;
                    }
                }
            }

            ret = !openFailed;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Uses the same three-way source lookup as setCurrentTrack, but into the preparing slot and
     * without attaching listeners. mNextPlayPos is recorded before the lookup, even when the
     * source ends up null.
     */
    private void setNextTrack(int pos, boolean isBlocking) {
        // buffer the next song in the preparing player
        mNextPlayPos = pos;
        Logger.d(TAG + " HandlePlayerBufferingCompleted: next play position = " + mNextPlayPos);
        if (mNextPlayPos >= 0 && mPlaylist != null && mNextPlayPos < mPlaylist.size()) {
            PlaySong ps = mPlaylist.get(mNextPlayPos);
            if (ps.getUrl() != null && !ps.getUrl().equals("")) {
                Logger.d(TAG + " HandlePlayerBufferingCompleted: play name = " + ps.getTitle());
                mPlayer.setPreparingDataSource(ps.getUrl(), mNextPlayPos, isBlocking);
            } else {
                String udid = SPHelper.getStringValue(mContext, "MHD_MUSIC_UDID");
                SongInfo songInfo = MusicClient.getInstance().getMusicUrl(ps.getItemId(), udid);
                if (songInfo != null) {
                    Logger.d(TAG + " get remote link, HandlePlayerBufferingCompleted: play name = "
                            + songInfo.getTitle());
                    mPlayer.setPreparingDataSource(songInfo.getUrl(), mNextPlayPos, isBlocking);
                    if (!TextUtils.isEmpty(songInfo.getArtist())) {
                        ps.setArtist(songInfo.getArtist());
                    }
                    if (!TextUtils.isEmpty(songInfo.getAlbum())) {
                        ps.setAlbum(songInfo.getAlbum());
                    }
                } else {
                    mPlayer.setPreparingDataSource(null, mNextPlayPos, isBlocking);
                }
            }
        } else {
            mPlayer.setPreparingDataSource(null, mNextPlayPos, isBlocking);
        }

    }

    /**
     * Reports COMPLETED first, so listeners see the full duration as play time, then tries to swap
     * the preloaded player in. If no preload is ready, it falls back to gotoNext with force=false,
     * which honours single-cycle repeat.
     */
    private void HandlePlayCompleted() {
        Logger.w(TAG + " HandlePlayCompleted, PlayState: " + mPlayState);

        setPlayState(Constant.MEDIA_PLAYINGSONG_COMPLETED);

        // Play Completed
        boolean ok = mPlayer.preparingChangeToCurrentPlayer(true);

        if (ok) {
            // On a successful swap, the preloaded index becomes the current position before the
            // report and the paging check use it.
            setAndRecordPlayPos(mNextPlayPos);
            doReportPlayingSong2();

            setPlayState(Constant.MEDIA_PLAYING);

            requestNextPage(mNextPlayPos);
        } else {
            // play next
            boolean ret = gotoNext(false, true, DEFAULT_OPEN_RETRY_COUNT, DEFAULT_OPEN_RETRY_TIME);
            if (!ret) {
                // play failed
                EchoExecutor.getInstance().execute(playErrorTask);
            }
        }
    }

    /**
     * The error limit: the fifth error in a row, with no playing report in between, stops
     * playback.
     */
    private static final int MAX_PLAY_FAILED_TIMES = 4;

    /**
     * Acts only in PLAY_ERROR, so a queued error is ignored if another command has changed the
     * state meanwhile. Example: with the counter at 0, errors one to four each skip to the next
     * track, and the fifth stops everything and reports the end. A failed skip sets PLAY_ERROR
     * again and requeues itself, so the chain ends at the limit.
     */
    private void HandlePlayError() {
        Logger.w(TAG + " PREPARING_TIMEOUT or BUFFERING_TIMEOUT or PLAY_ERROR, PlayState: " + mPlayState);
        // force play next
        Logger.d(TAG + " mPlayState = " + mPlayState);
        Logger.d(TAG + " mPlayFailedCounter = " + mPlayFailedCounter);
        if (mPlayState == Constant.MEDIA_PLAY_ERROR) {
            mPlayFailedCounter++;
            if (mPlayFailedCounter > MAX_PLAY_FAILED_TIMES) {
                mPlayFailedCounter = 0;
                stop();
                MessageHelper.reportPlayEnd(mContext);
            } else {
                boolean isStarted = mPlayer.isStarted();
                // force=true skips the track even in single-cycle mode. The short retry (one
                // retry, 1000 ms) keeps each recovery step brief. isStarted decides whether the
                // new track starts at once.
                boolean ret = gotoNext(true, isStarted, 1, 1000);
                if (ret) {
                    Logger.d(TAG + " HandlePlayError load suc");
                    // On success the player is started and PLAYING is reported, even when
                    // isStarted was false.
                    mPlayer.start();
                    setPlayState(Constant.MEDIA_PLAYING);
                } else {
                    // play failed
                    EchoExecutor.getInstance().execute(playErrorTask);
                }
            }
        }
    }

    /**
     * Applies only to songs of item type 0. It reopens the current song with a blocking open,
     * seeks back to the saved position, and pauses again if the player had not been started.
     */
    private void HandleUrlValidTimeout() {
        Logger.i(TAG + " CURRENT_PLAYER_URLVALID_TIMEOUT");
        PlaySong song = getCurrentSongName();
            
        if (song != null && song.getItemType() == 0) {
            // The position and started flag are read before stopInternal releases the player.
            int lastPos = mPlayer.position();
            boolean isPlaying = mPlayer.isStarted();
            boolean isSuc;
            stopInternal(false);
            isSuc = openCurrent(isPlaying, true, DEFAULT_OPEN_RETRY_COUNT, DEFAULT_OPEN_RETRY_TIME);
            if (isSuc) {
                isSuc = (seekInternal(lastPos) != -1);
                if (isSuc && !isPlaying) {
                    mPlayer.pause();
                }
            }

            if (!isSuc) {
                // replay song failed,go to next song
                Logger.w(TAG + " CURRENT_PLAYER_URLVALID_TIMEOUT replay error, PlayState: " + mPlayState);
                setPlayState(Constant.MEDIA_PLAY_ERROR);
                // play failed
                EchoExecutor.getInstance().execute(playErrorTask);
            }
        }
    }

    private void HandleMediaInfoBufferingStart() {
        Logger.i(TAG + " HandleMediaInfoBufferingStart.");
        setPlayState(Constant.MEDIA_BUFFERING_START);
    }

    private void HandleMediaInfoBufferingEnd() {
        Logger.i(TAG + " HandleMediaInfoBufferingEnd.");
        setPlayState(Constant.MEDIA_BUFFERING_END);
    }

    private void HandlePlayerPrepared() {
        Logger.i(TAG + " HandlePlayerPrepared.");
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void abandonAudioFocus() {

        mAudioManager.abandonAudioFocus(audioFocusChangeListener);

    }

    // Request audio focus
    @TargetApi(Build.VERSION_CODES.FROYO)
    private boolean requestAudioFocus() {

        // A denied request stops playback entirely, not just this request.
        int result = mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            stop();
            Log.w(TAG, "requestAudioFocus Failed");
            return false;

        }
        return true;
    }

    private boolean checkAndRequestAudioFocus() {
        // The system request is made only when the helper does not already record focus as held.
        return mAudioManagerHelper.hasAudioFocus() || requestAudioFocus();
    }

    /**
     * A transient or permanent loss pauses and clears the helper's focus flag. A gain resumes
     * through startInternal, which does nothing in STOPPED or PLAY_ERROR, and marks focus as held.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Logger.w(TAG + " AUDIOFOCUS_LOSS_TRANSIENT We've temporarily lost focus, so pause the mMediaPlayer, wherever it's at.");
                try {
                    pauseInternal();
                    mAudioManagerHelper.setHasAudioFocus(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Logger.w(TAG + " AUDIOFOCUS_GAIN We've regained focus. Update the audioFocus tag.");
                startInternal();
                mAudioManagerHelper.setHasAudioFocus(true);

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Logger.w(TAG + " AUDIOFOCUS_LOSS We've lost focus permanently so pause the service. We'll have to request focus again later.");
                try {
                    pauseInternal();
                    mAudioManagerHelper.setHasAudioFocus(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Message codes for MusicPlayerHandler: two ramp steps and two end markers.
     */
    private static final int FADEDOWN = 1;
    private static final int FADEUP = 2;
    private static final int FADEDOWN_ENDED = 3;
    private static final int FADEUP_ENDED = 4;
    /**
     * Delay in ms between starting a fade and its *_ENDED message.
     */
    private long mfadeDuration;

    private void startFadeOut() {
        // stopFade queues FADEUP_ENDED ahead of FADEDOWN, so the handler resets mFadeOutVolume to
        // 1.0 before the ramp starts.
        stopFade();
        Logger.i(TAG + " startFadeOut");
        mPlayerHandler.sendEmptyMessage(FADEDOWN);
        mPlayerHandler.sendEmptyMessageDelayed(FADEDOWN_ENDED, mfadeDuration);
    }

    private void startFadeIn() {
        stopFade();
        Logger.i(TAG + " startFadeIn");
        // The fade-in starts audible at 0.2. The FADEUP_ENDED queued by stopFade resets
        // mFadeInVolume to 0.0 before the first FADEUP step is handled.
        mPlayer.setVolume(0.2f);
        mPlayerHandler.sendEmptyMessage(FADEUP);
        mPlayerHandler.sendEmptyMessageDelayed(FADEUP_ENDED, mfadeDuration);
    }

    /**
     * Removes every pending fade message, then queues FADEUP_ENDED so the handler resets its
     * volume fields on its own thread. Full volume is also set at once on the calling thread.
     */
    private void stopFade() {
        if (mPlayerHandler != null) {
            mPlayerHandler.removeMessages(FADEUP);
            mPlayerHandler.removeMessages(FADEDOWN);
            mPlayerHandler.removeMessages(FADEUP_ENDED);
            mPlayerHandler.removeMessages(FADEDOWN_ENDED);
            mPlayerHandler.sendEmptyMessage(FADEUP_ENDED);
            mPlayer.setVolume(1.0f);
            Logger.i(TAG + " stopFade");
        }
    }
    
    /**
     * Reports the current song only when mPlayPos is inside the list.
     */
    private void doReportPlayingSong2() {
        Logger.d(TAG + " doReportPlayingSong2.");
        PlaySong ps = getCurrentSongName();
        if (ps != null) {
            MessageHelper.reportPlaySong2(mContext, ps);
        }
    }
}
