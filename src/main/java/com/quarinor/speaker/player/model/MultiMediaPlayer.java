/*
 * Plays one audio track while a second Android MediaPlayer preloads the next track, so a track
 * change can swap roles instead of loading from scratch. The two players sit in fixed slots, 1
 * (mMediaPlayer) and 2 (mNextMediaPlayer). The fields mCurrentMediaPlayerIndex and
 * mPreParingMediaPlayerIndex say which slot plays and which preloads, with 0 meaning none.
 * setDataSource loads the playing track, reusing the preload or the current slot when the URL or
 * position matches; setPreparingDataSource loads the other slot; preparingChangeToCurrentPlayer
 * promotes the preload. The public methods and the MediaPlayer callbacks share this state under
 * the object's monitor, and a Handler raises preparing, buffering and URL-age timeouts to the
 * registered listeners.
 */
package com.quarinor.speaker.player.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.quarinor.speaker.player.logger.Logger;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class MultiMediaPlayer {

    private static final String TAG = MultiMediaPlayer.class.getSimpleName();

    /**
     * Carries the delayed timeout messages below. Each kind has its own what code, so
     * removeMessages cancels one kind without touching the others.
     */
    private EventHandler mHandler;
    private static final int PREPARING_TIMEOUT = 1;
    private static final int BUFFERING_TIMEOUT = 2;
    private static final int CURRENT_PLAYER_URLVALID_TIMEOUT = 3;
    private static final int BUFFERING_COMPLETED = 10;
    /**
     * 30000 ms, the wait used for both the preparing timeout and the buffering timeout.
     */
    private static final int TIMEOUT_DELAY = 30000;
    /**
     * 15 * 60 * 1000 = 900000 ms after a URL is set, the URL-valid timeout fires; start()
     * subtracts the URL's current age from this.
     */
    private static final int URL_VALID_TIMEOUT_DELAY = 15 * 60 * 1000;

    /**
     * Slot 1, while slot 2 is mNextMediaPlayer. Neither name fixes a role: either slot can be
     * current or preloading.
     */
    private MediaPlayer mMediaPlayer;
    private MediaPlayer mNextMediaPlayer;

    /**
     * Each flag becomes true only once its slot has finished preparing. start, pause, seek and the
     * queries touch the current MediaPlayer only when the current slot's flag is set.
     */
    private boolean mMediaPlayerPrepared = false;
    private boolean mNextMediaPlayerPrepared = false;
    private PlayState mMediaPlayerState = PlayState.STATE_IDLE;
    private PlayState mNextMediaPlayerState = PlayState.STATE_IDLE;
    /**
     * Which slot plays: 0 none, 1 mMediaPlayer, 2 mNextMediaPlayer. isInitialized reports whether
     * it is non-zero.
     */
    private int mCurrentMediaPlayerIndex = 0;

    private String mCurrentSongUrl;
    /**
     * -1 means no track; setDataSource treats a position of -1 as a request to stop.
     */
    private int mCurrentSongPos = -1;
    /**
     * Records that playback was requested, even while the slot is still preparing, so the prepared
     * callback can start it. mIsCurrentPaused blocks that automatic start.
     */
    private boolean mIsCurrentStarted = false;
    private boolean mIsCurrentPaused = false;
    /**
     * Time buffering began, or 0 when not buffering. pause keeps it, so a later start re-arms the
     * buffering timeout.
     */
    private long mCurrentBufferPauseTime;
    /**
     * When the current URL was loaded, or preloaded if it was promoted; start measures the URL's
     * age from it.
     */
    private long mCurrentUrlSetTime;
    /**
     * Last percent reported for the current slot. At 100, start reports buffering done instead of
     * arming the URL timeout.
     */
    private int mCurrentBufferPercent;

    /**
     * Preload slot, with the same 0/1/2 encoding as the current index; setPreparingDataSource sets
     * it to the slot that is not playing.
     */
    private int mPreParingMediaPlayerIndex = 0;
    private String mPreparingSongUrl;
    private int mPreparingSongPos = -1;
    private long mPreparingUrlSetTime;
    /**
     * Buffer percent gathered while preloading; it moves to mCurrentBufferPercent on promotion.
     */
    private int mPreparingBufferPercent;

    private Context mContext;

    /* LISTENER */
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    /**
     * Outside callbacks, all optional: every call site checks them for null before calling.
     */
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnPlayTimeOutListener mOnPlayTimeOutListener;
    private OnInfoListener mOnInfoListener;
    private OnPreparedListener mOnPreparedListener;

    /**
     * Binds the timeout handler to the calling thread's looper if it has one, else to the main
     * looper, so timeout callbacks run on that thread. Then it builds both players.
     */
    public MultiMediaPlayer(Context context) {
        mContext = context;
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mHandler = new EventHandler(this, looper);
        } else {
            mHandler = null;
        }
        initNewMediaPlayers();
    }

    /**
     * Releases any existing players before creating both slots anew, and resets every current,
     * preload and intent field to its empty value.
     */
    private void initNewMediaPlayers() {
        Logger.i(TAG + " initNewMediaPlayers");
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mNextMediaPlayer != null) {
            mNextMediaPlayer.release();
            mNextMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
        mNextMediaPlayer = new MediaPlayer();
        clearCurrentFlags();
        clearPreparingFlags();
        mIsCurrentStarted = false;
        mIsCurrentPaused = false;
        mMediaPlayer.reset();
        mNextMediaPlayer.reset();
        mMediaPlayerState = PlayState.STATE_IDLE;
        mNextMediaPlayerState = PlayState.STATE_IDLE;
        try {
            // A partial wake lock keeps the CPU running during playback. If setting it throws, the
            // catch replaces both players with fresh ones that never get a wake mode and clears
            // the state again.
            mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
            mNextMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        } catch (Exception e) {
            mMediaPlayer = new MediaPlayer();
            mNextMediaPlayer = new MediaPlayer();
            clearCurrentFlags();
            clearPreparingFlags();
            mIsCurrentStarted = false;
            mIsCurrentPaused = false;
        }
        // Both slots play on the music stream, so that stream's volume applies to them.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mNextMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Loads the track to play, trying three sources in order: the preload slot when its URL or
     * position matches, then the current slot when it matches, then a fresh prepare in slot 1. A
     * match on either URL or position is enough. A null URL or position -1 stops everything. On
     * success the track is loaded but not started, since both intent flags are cleared. sync
     * selects a blocking prepare().
     */
    public synchronized void setDataSource(final String url, final int songPos, final boolean sync) {
        if (url == null || songPos == -1) {
            stop();
            return;
        }
        Logger.i(TAG + " setDataSource." + mCurrentMediaPlayerIndex);
        boolean result = false;
        // Reusing the preload stops the current slot and promotes the preload without starting it.
        if (url.equals(mPreparingSongUrl) || mPreparingSongPos == songPos) {
            Logger.i(TAG + " Reuse PreparingMediaPlayer.");
            result = preparingChangeToCurrentPlayer(false);
        }
        if (!result) {
            if (url.equals(mCurrentSongUrl) || mCurrentSongPos == songPos) {
                Logger.i(TAG + " Reuse CurrentMediaPlayer.");
                // A prepared current slot is rewound by pausing and seeking to 0, which keeps its
                // loaded data instead of loading the URL again.
                boolean prepared = getCurrentMediaPlayerPrepared();
                if (prepared) {
                    if (pause()) {
                        if ((seek(0) != -1)) {
                            result = true;
                        }
                    }
                }

                // Reached when the slot is not prepared or the rewind failed, so the URL is loaded
                // again in the same slot. The index is read here, before prepareCurrentPlayer's
                // stop() clears mCurrentMediaPlayerIndex.
                if (!result) {
                    result = prepareCurrentPlayer(url, songPos, mCurrentMediaPlayerIndex, sync);
                }
            }
        }
        if (!result) {
            // No reuse was possible, so the track is prepared in slot 1.
            result = prepareCurrentPlayer(url, songPos, 1, sync);
        }
        if (!result) {
            stop();
        } else {
            // Only the path that rewound the current slot still has a preload set here. The other
            // paths have already cleared it, so for them this only clears empty fields.
            stopParparingPlayer();
            mIsCurrentPaused = false;
            mIsCurrentStarted = false;
        }
    }

    /**
     * Resets both slots and all state through stop(). It then prepares the URL in the given slot
     * (2 means mNextMediaPlayer, any other value mMediaPlayer) and on success records it as
     * current with its load time. Async loading arms the 30 s preparing timeout, which the
     * prepared callback cancels.
     */
    private boolean prepareCurrentPlayer(String url, int pos, int currentMediaPlayerIndex, boolean sync) {
        stop();
        Logger.i(TAG + " mCurrentMediaPlayerIndex:" + mCurrentMediaPlayerIndex);
        Logger.i(TAG + " mPreParingMediaPlayerIndex:" + mPreParingMediaPlayerIndex);
        boolean result;
        if (currentMediaPlayerIndex == 1) {
            result = prepareMediaPlayer(url, sync);
        } else {
            result = prepareNextMediaPlayer(url, sync);
        }
        // Cleared whether or not loading worked, so a failed load leaves no current slot.
        clearCurrentFlags();
        if (result) {
            mCurrentMediaPlayerIndex = currentMediaPlayerIndex;
            mCurrentSongUrl = url;
            mCurrentSongPos = pos;
            mCurrentUrlSetTime = System.currentTimeMillis();
            if (!sync) {
                startPreparingMonitor();
            }
        }
        return result;
    }

    /**
     * Preloads the next track into whichever slot is not current. A null URL or position -1 drops
     * the preload, and a URL or position equal to the pending preload is ignored. Preload fields
     * are written only when the prepare call succeeds.
     */
    public synchronized void setPreparingDataSource(String url, int songPos, boolean sync) {
        if (url == null || songPos == -1) {
            stopParparingPlayer();
            return;
        }
        Logger.i(TAG + " setPreparingDataSource.");
        if (url.equals(mPreparingSongUrl) || mPreparingSongPos == songPos) {
            return;
        }
        boolean result;
        // Current slot 1 preloads into slot 2, and current slot 2 preloads into slot 1.
        if (mCurrentMediaPlayerIndex == 1) {
            result = prepareNextMediaPlayer(url, sync);
            if (result) {
                clearPreparingFlags();
                mPreparingSongUrl = url;
                mPreparingSongPos = songPos;
                mPreParingMediaPlayerIndex = 2;
                mPreparingUrlSetTime = System.currentTimeMillis();
            }
        } else if (mCurrentMediaPlayerIndex == 2) {
            result = prepareMediaPlayer(url, sync);
            if (result) {
                clearPreparingFlags();
                mPreparingSongUrl = url;
                mPreparingSongPos = songPos;
                mPreParingMediaPlayerIndex = 1;
                mPreparingUrlSetTime = System.currentTimeMillis();
            }
        } else {
            // With no current slot there is no other slot to choose, so any preload is dropped.
            stopParparingPlayer();
            Logger.w(TAG + " no CurrentMediaPlayer can't set PrepareDataSource.");
        }
    }

    /**
     * Starts the current slot if it is prepared. Otherwise it only records the request and arms
     * the preparing timeout, and the prepared callback calls start() again. It then re-arms the
     * buffering timeout if pause interrupted buffering. Finally it either reports buffering done
     * at 100% or arms the URL-age timeout for the URL's remaining lifetime. Returns false if any
     * step throws.
     */
    public synchronized boolean start() {
        boolean result = true;
        Logger.i(TAG + " player start play");
        Logger.i(TAG + " start");
        try {
            if (getCurrentMediaPlayerPrepared()) {
                getCurrentMediaPlayer().start();
            } else {
                startPreparingMonitor();
            }
            // The state is set to playing even before preparation completes.
            setCurrentMediaPlayerState(PlayState.STATE_PLAYING);
            mIsCurrentPaused = false;
            mIsCurrentStarted = true;
            long now = System.currentTimeMillis();
            if (mCurrentBufferPauseTime != 0) {
                startBufferingMonitor(now);
            }
            if (mCurrentBufferPercent == 100) {
                mHandler.sendEmptyMessage(BUFFERING_COMPLETED);
            } else {
                // Example: a URL loaded 600000 ms ago leaves 900000 - 600000 = 300000 ms before
                // the timeout. A URL loaded 900000 ms ago or more times out at once.
                long urlInterval = now - mCurrentUrlSetTime;
                if (urlInterval < URL_VALID_TIMEOUT_DELAY) {
                    startPlayUrlAddressValidMonitor(URL_VALID_TIMEOUT_DELAY - urlInterval);
                } else {
                    mHandler.sendEmptyMessage(CURRENT_PLAYER_URLVALID_TIMEOUT);
                }
            }
            Logger.i(TAG + " start MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                    + mNextMediaPlayerState);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Promotes the preload slot to current. The current slot is reset first, even when there is no
     * preload, and in that case the method returns false with nothing playing. With startSelf it
     * starts the promoted slot, which waits for preparation if needed. The preparing timeout is
     * armed whenever the promoted slot has not finished preparing.
     */
    public synchronized boolean preparingChangeToCurrentPlayer(boolean startSelf) {
        Logger.i(TAG + " preparingChangeToCurrentPlayer.");

        stopCurrentPlayer();
        if (getPreparingMediaPlayer() == null) {
            return false;
        }
        setPreparingChangeToCurrent();
        boolean result = false;
        if (startSelf) {
            Logger.i(TAG + " preparingChangeToCurrentPlayer start play");
            result = start();
        } else {
            result = true;
        }

        if (result) {
            if (!getCurrentMediaPlayerPrepared()) {
                startPreparingMonitor();
            }
        }
        return result;
    }

    /**
     * Pauses the MediaPlayer only if it is prepared; an unprepared slot just gets the paused flag,
     * which stops the prepared callback from starting it. Cancels all three timeouts but keeps the
     * buffering start time, so start can re-arm the buffering timeout.
     */
    public synchronized boolean pause() {
        boolean result = true;
        Logger.i(TAG + " pause");
        try {
            if (getCurrentMediaPlayerPrepared()) {
                getCurrentMediaPlayer().pause();
            }
            setCurrentMediaPlayerState(PlayState.STATE_PAUSED);
            mIsCurrentPaused = true;
            mIsCurrentStarted = false;

            stopPreparingMonitor();
            stopBufferingMonitor(false);
            stopPlayUrlAddressValidMonitor();
            Logger.i(
                    TAG + " pause MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                            + mNextMediaPlayerState);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Resets both slots, clears all current and preload state and cancels every timeout. The
     * players are reset, not released, so they can be loaded again. Returns false if any step
     * throws.
     */
    public synchronized boolean stop() {
        boolean result = true;
        Logger.i(TAG + "  stop");
        try {
            stopMediaPlayer();
            stopNextMediaPlayer();
            clearCurrentFlags();
            clearPreparingFlags();
            mIsCurrentStarted = false;
            mIsCurrentPaused = false;
            stopPlayUrlAddressValidMonitor();
            stopPreparingMonitor();
            stopBufferingMonitor(true);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Resets only the current slot, its fields and its timeouts, leaving any preload intact.
     * Exceptions are logged and not passed on.
     */
    private void stopCurrentPlayer() {
        Logger.i(TAG + "  stopCurrentPlayer");
        try {
            if (mCurrentMediaPlayerIndex == 1) {
                stopMediaPlayer();
            } else if (mCurrentMediaPlayerIndex == 2) {
                stopNextMediaPlayer();
            }
            clearCurrentFlags();
            stopPlayUrlAddressValidMonitor();
            stopPreparingMonitor();
            stopBufferingMonitor(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new list renumbers the tracks: the current track takes its new position, so a later load
     * of that position is not mistaken for it, and a preload chosen by the old numbering is dropped.
     */
    public synchronized void setCurrentSongPos(int songPos) {
        // With no current slot the position stays -1, which setDataSource never matches because it
        // rejects -1 first.
        if (mCurrentMediaPlayerIndex != 0) {
            mCurrentSongPos = songPos;
        }
        stopParparingPlayer();
    }

    /**
     * Resets the preload slot, if any, and clears the preload fields; the current slot is
     * untouched. Returns false if the reset throws.
     */
    public synchronized boolean stopParparingPlayer() {
        boolean result = true;
        Logger.i(TAG + "  stopParparingPlayer:" + mPreParingMediaPlayerIndex);
        try {
            if (mPreParingMediaPlayerIndex == 1) {
                stopMediaPlayer();
            } else if (mPreParingMediaPlayerIndex == 2) {
                stopNextMediaPlayer();
            }
            clearPreparingFlags();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Detaches the buffering, completion, error and timeout listeners. The info and prepared
     * listeners and both MediaPlayer instances are left as they are.
     */
    public synchronized void release() {
        Logger.i(TAG + "  stopParparingPlayer");
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnPlayTimeOutListener = null;
    }

    /**
     * True while a preload slot is assigned, whether or not it has finished preparing.
     */
    public synchronized boolean isParparingNext() {
        return mPreParingMediaPlayerIndex != 0;
    }

    /**
     * True when a slot is current, even if it is still preparing.
     */
    public synchronized boolean isInitialized() {
        Logger.d(TAG + "isInitialized mCurrentMediaPlayerIndex:" + mCurrentMediaPlayerIndex);
        return mCurrentMediaPlayerIndex != 0;
    }

    public synchronized boolean isPaused() {
        return mIsCurrentPaused;
    }

    public synchronized boolean isStarted() {
        return mIsCurrentStarted;
    }

    /**
     * Asks the MediaPlayer only when the current slot is prepared; otherwise it returns false.
     */
    public synchronized boolean isPlaying() {
        MediaPlayer m = getCurrentMediaPlayer();
        return m != null && getCurrentMediaPlayerPrepared() ? m.isPlaying() : false;
    }

    /**
     * Prepared flag of the current slot, or false when no slot is current.
     */
    private synchronized boolean getCurrentMediaPlayerPrepared() {
        if (mCurrentMediaPlayerIndex == 1) {
            return mMediaPlayerPrepared;
        } else if (mCurrentMediaPlayerIndex == 2) {
            return mNextMediaPlayerPrepared;
        }
        return false;
    }

    /**
     * Duration and position both read 0 until the current slot is prepared.
     */
    public synchronized int duration() {
        MediaPlayer m = getCurrentMediaPlayer();
        return m != null && getCurrentMediaPlayerPrepared() ? m.getDuration() : 0;
    }

    public synchronized int position() {
        MediaPlayer m = getCurrentMediaPlayer();
        return m != null && getCurrentMediaPlayerPrepared() ? m.getCurrentPosition() : 0;
    }

    /**
     * Clamps positions past the end to the duration and returns the position sought, or -1 with no
     * prepared current track. Example: duration 180000 with whereto 200000 seeks to 180000 and
     * returns 180000.
     */
    public synchronized int seek(int whereto) {
        MediaPlayer m = getCurrentMediaPlayer();
        int result = -1;
        if (m != null && getCurrentMediaPlayerPrepared()) {
            int duration = m.getDuration();
            if (whereto > duration) {
                m.seekTo(duration);
                result = duration;
            } else {
                m.seekTo(whereto);
                result = whereto;
            }
        }
        return result;
    }

    /**
     * Applies to the current slot only; the preload slot keeps its own volume until it is promoted
     * and the volume is set again. An IllegalStateException from the player is logged and ignored.
     */
    public synchronized void setVolume(float vol) {
        MediaPlayer m = getCurrentMediaPlayer();
        if (m != null) {
            try {
                m.setVolume(vol, vol);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when no slot is current.
     */
    public synchronized int getAudioSessionId() {
        MediaPlayer m = getCurrentMediaPlayer();
        int result = -1;
        if (m != null) {
            result = m.getAudioSessionId();
        }
        return result;
    }

    /**
     * Applies to the current slot only, and does nothing when no slot is current.
     */
    public synchronized void setAudioSessionId(int sessionId) {
        MediaPlayer m = getCurrentMediaPlayer();
        if (m != null) {
            m.setAudioSessionId(sessionId);
        }
    }

    /**
     * Moves the preload's slot, URL, position, load time and buffer percent into the current
     * fields, then empties the preload fields. The buffering start time becomes 0, so start does
     * not re-arm a buffering timeout for the promoted slot.
     */
    private void setPreparingChangeToCurrent() {
        mCurrentMediaPlayerIndex = mPreParingMediaPlayerIndex;
        mCurrentSongUrl = mPreparingSongUrl;
        mCurrentSongPos = mPreparingSongPos;
        mCurrentBufferPauseTime = 0;
        mCurrentUrlSetTime = mPreparingUrlSetTime;
        mCurrentBufferPercent = mPreparingBufferPercent;

        mPreParingMediaPlayerIndex = 0;
        mPreparingSongUrl = null;
        mPreparingSongPos = -1;
        mPreparingBufferPercent = 0;
        mPreparingUrlSetTime = 0;
    }

    private void clearPreparingFlags() {
        mPreParingMediaPlayerIndex = 0;
        mPreparingSongUrl = null;
        mPreparingSongPos = -1;
        mPreparingBufferPercent = 0;
        mPreparingUrlSetTime = 0;
    }

    private void clearCurrentFlags() {
        mCurrentMediaPlayerIndex = 0;
        mCurrentSongUrl = null;
        mCurrentSongPos = -1;
        mCurrentBufferPauseTime = 0;
        mCurrentUrlSetTime = 0;
        mCurrentBufferPercent = 0;
    }

    /**
     * Maps the index to its MediaPlayer; 0 or any other value gives null.
     */
    private MediaPlayer getCurrentMediaPlayer() {
        if (mCurrentMediaPlayerIndex == 2) {
            return mNextMediaPlayer;
        } else if (mCurrentMediaPlayerIndex == 1) {
            return mMediaPlayer;
        }
        return null;
    }

    private MediaPlayer getPreparingMediaPlayer() {
        if (mPreParingMediaPlayerIndex == 2) {
            return mNextMediaPlayer;
        } else if (mPreParingMediaPlayerIndex == 1) {
            return mMediaPlayer;
        }
        return null;
    }

    /**
     * Does nothing when no slot is current.
     */
    private void setCurrentMediaPlayerState(PlayState state) {
        if (mCurrentMediaPlayerIndex == 1) {
            mMediaPlayerState = state;
        } else if (mCurrentMediaPlayerIndex == 2) {
            mNextMediaPlayerState = state;
        }
    }

    /**
     * Runs when slot 1 finishes async preparing, under the same lock as the public methods. The
     * completion and buffering listeners are attached only now, so neither fires for a slot still
     * preparing. If slot 1 is current, it cancels the preparing timeout, notifies the outside
     * listener and starts playback when start() was called and pause() was not called since.
     */
    private MediaPlayer.OnPreparedListener mediaPlayerPrepared = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            synchronized (MultiMediaPlayer.this) {
                mMediaPlayerPrepared = true;
                mMediaPlayerState = PlayState.STATE_PREPARED;
                Logger.i(
                        TAG + " mediaPlayerPrepared MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                                + mNextMediaPlayerState);

                mMediaPlayer.setOnCompletionListener(onMediaPlayerCompleted);
                mMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                // A slot that is neither current nor preload only gets its prepared flag and
                // listeners.
                if (mCurrentMediaPlayerIndex != 1) {
                    Logger.i(TAG + " CurrentMediaPlayer is not Parpared Player, unable to start.");
                } else {
                    stopPreparingMonitor();

                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(MultiMediaPlayer.this);
                    }
                    if (!mIsCurrentPaused && mIsCurrentStarted) {
                        Logger.i(TAG + "mediaPlayerPrepared start play");
                        start();
                    } else {
                        Logger.w((TAG + " mediaPlayerPrepared paused when preparing unable to start."));
                    }
                }

                // A preloading slot 1 is started and at once paused, leaving the MediaPlayer in
                // its paused state until promotion and start().
                if (mPreParingMediaPlayerIndex == 1) {
                    mMediaPlayer.start();
                    mMediaPlayer.pause();
                }
            }
        }
    };

    /**
     * Same steps as mediaPlayerPrepared, for slot 2 and its own completion listener.
     */
    private MediaPlayer.OnPreparedListener nextMediaPlayerPrepared = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            synchronized (MultiMediaPlayer.this) {
                mNextMediaPlayerPrepared = true;
                mNextMediaPlayerState = PlayState.STATE_PREPARED;
                Logger.i(
                        TAG + " nextMediaPlayerPrepared MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                                + mNextMediaPlayerState);

                mNextMediaPlayer.setOnCompletionListener(onNextMediaPlayerCompleted);
                mNextMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                if (mCurrentMediaPlayerIndex != 2) {
                    Logger.i(TAG + " CurrentMediaPlayer is not Parpared nextPlayer, unable to start.");
                } else {

                    stopPreparingMonitor();

                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(MultiMediaPlayer.this);
                    }

                    if (!mIsCurrentPaused && mIsCurrentStarted) {
                        Logger.i(TAG + "nextMediaPlayerPrepared start play ");
                        start();
                    } else {
                        Logger.w(TAG + " nextMediaPlayerPrepared paused when preparing unable to start.");
                    }
                }

                if (mPreParingMediaPlayerIndex == 2) {
                    mNextMediaPlayer.start();
                    mNextMediaPlayer.pause();
                }
            }
        }
    };

    /**
     * Reports completion to the outside listener only when slot 1 is current, after cancelling the
     * URL-age timeout. A completion from slot 1 when it is not current is only logged.
     */
    private MediaPlayer.OnCompletionListener onMediaPlayerCompleted = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            synchronized (MultiMediaPlayer.this) {
                mMediaPlayerState = PlayState.STATE_PLAYBACK_COMPLETED;
                Logger.i(
                        TAG + " onMediaPlayerCompleted MediaPlayerState: " + mMediaPlayerState
                                + ", NextMediaPlayerState:" + mNextMediaPlayerState);

                if (mCurrentMediaPlayerIndex == 1) {
                    stopPlayUrlAddressValidMonitor();
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(MultiMediaPlayer.this);
                    }
                } else {
                    Logger.i(TAG + " CurrentMediaPlayer is not Completed Player.");
                }
            }

        }
    };

    /**
     * Same handling as onMediaPlayerCompleted, for slot 2.
     */
    private MediaPlayer.OnCompletionListener onNextMediaPlayerCompleted = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            synchronized (MultiMediaPlayer.this) {
                mNextMediaPlayerState = PlayState.STATE_PLAYBACK_COMPLETED;
                Logger.i(
                        TAG + " onNextMediaPlayerCompleted MediaPlayerState: " + mMediaPlayerState
                                + ", NextMediaPlayerState:" + mNextMediaPlayerState);

                if (mCurrentMediaPlayerIndex == 2) {
                    stopPlayUrlAddressValidMonitor();
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(MultiMediaPlayer.this);
                    }
                } else {
                    Logger.i(TAG + " CurrentMediaPlayer is not Completed nextPlayer.");
                }
            }
        }
    };

    /**
     * Compares the failing player with the current and preload slots. A current-slot error resets
     * that slot, notifies the outside listener and returns true, which tells MediaPlayer the error
     * was handled so it does not go on to call the completion listener. A preload error drops the
     * preload and returns false. Errors from a player in neither role are ignored.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized (MultiMediaPlayer.this) {
                Logger.i(
                        TAG + " onErrorListener mMediaPlayer: " + mp + ", what: " + what + ", extra:"
                                + extra);
                boolean result = false;
                if (mp == getCurrentMediaPlayer()) {
                    setCurrentMediaPlayerState(PlayState.STATE_ERROR);
                    stopCurrentPlayer();
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(MultiMediaPlayer.this, what, extra);
                    }
                    result = true;
                } else if (mp == getPreparingMediaPlayer()) {
                    stopParparingPlayer();
                }
                Logger.i(TAG + " onError MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                        + mNextMediaPlayerState);
                return result;
            }
        }
    };

    /**
     * Only the current slot's events count. Buffering start arms the 30 s buffering timeout and
     * records the time; buffering end cancels it and clears the time. Every current-slot event is
     * forwarded, and the return value is true only for the two buffering codes.
     */
    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {

        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            synchronized (MultiMediaPlayer.this) {
                Logger.i(
                        TAG + " onInfoListener mMediaPlayer: " + mMediaPlayer + ", what: " + what + ", extra:"
                                + extra);
                boolean result = false;
                if (mp == getCurrentMediaPlayer()) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        long now = System.currentTimeMillis();
                        startBufferingMonitor(now);
                        result = true;
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        stopBufferingMonitor(true);
                        result = true;
                    }
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(MultiMediaPlayer.this, what, extra);
                    }
                }
                return result;
            }
        }
    };

    /**
     * Stores the percent under whichever role the reporting player has. Only current-slot updates
     * are forwarded, and a preload's stored percent becomes current on promotion.
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            synchronized (MultiMediaPlayer.this) {
                Logger.i(
                        TAG + " onBufferingUpdateListener mMediaPlayer: " + mp + ", percent: "
                                + percent);
                if (mp == getPreparingMediaPlayer()) {
                    mPreparingBufferPercent = percent;
                }
                if (mp == getCurrentMediaPlayer()) {
                    mCurrentBufferPercent = percent;
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(MultiMediaPlayer.this, percent);
                    }
                }
            }
        }
    };

    /**
     * Resets slot 1 and detaches all its listeners before loading, so callbacks from the previous
     * source cannot reach this class. Error and info listeners are attached before preparing, and
     * the prepared listener only on the async path. Async returns once prepareAsync is queued, and
     * mediaPlayerPrepared sets the flag later; sync blocks in prepare() and marks the slot
     * prepared here. Returns false for a null URL or any exception.
     */
    private boolean prepareMediaPlayer(String songUrl, boolean sync) {
        boolean result = false;
        Logger.i(TAG + " prepareMediaPlayer songUrl: " + songUrl);
        if (songUrl != null) {
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setOnErrorListener(null);
                mMediaPlayer.setOnInfoListener(null);
                mMediaPlayer.setOnPreparedListener(null);
                mMediaPlayer.setOnCompletionListener(null);
                mMediaPlayer.setOnBufferingUpdateListener(null);
                mMediaPlayerState = PlayState.STATE_IDLE;
                mMediaPlayerPrepared = false;
                Logger.i(
                        TAG + " prepareMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                                + mNextMediaPlayerState);
                mMediaPlayer.setDataSource(songUrl);

                mMediaPlayer.setOnErrorListener(onErrorListener);
                mMediaPlayer.setOnInfoListener(onInfoListener);
                if (sync) {
                    mMediaPlayer.prepare();
                } else {
                    mMediaPlayer.setOnPreparedListener(mediaPlayerPrepared);
                    mMediaPlayer.prepareAsync();
                }
                mMediaPlayerState = PlayState.STATE_PREPARING;
                Logger.i(
                        TAG + " prepareMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                                + mNextMediaPlayerState);
            } catch (Exception e) {
                Logger.e("DEBUG", "MESSAGE", e);
                e.printStackTrace();
                return result;
            }
            if (sync) {
                mMediaPlayerPrepared = true;
                // The sync path attaches only the completion listener here; the buffering listener
                // is attached by the async prepared callbacks.
                mMediaPlayer.setOnCompletionListener(onMediaPlayerCompleted);
            }
            result = true;
        }
        return result;
    }

    /**
     * Same steps as prepareMediaPlayer, for slot 2. Here result starts true, so a null URL returns
     * true without touching the player, and only an exception returns false. Both callers reject a
     * null URL before reaching this.
     */
    private boolean prepareNextMediaPlayer(String songUrl, boolean sync) {
        boolean result = true;
        Logger.i(TAG + " prepareNextMediaPlayer songUrl: " + songUrl);
        if (songUrl != null) {
            try {
                mNextMediaPlayer.reset();
                mNextMediaPlayer.setOnErrorListener(null);
                mNextMediaPlayer.setOnInfoListener(null);
                mNextMediaPlayer.setOnPreparedListener(null);
                mNextMediaPlayer.setOnCompletionListener(null);
                mNextMediaPlayer.setOnBufferingUpdateListener(null);
                mNextMediaPlayerState = PlayState.STATE_IDLE;
                mNextMediaPlayerPrepared = false;
                Logger.i(
                        TAG + " prepareNextMediaPlayer MediaPlayerState: " + mMediaPlayerState
                                + ", NextMediaPlayerState:" + mNextMediaPlayerState);
                mNextMediaPlayer.setDataSource(songUrl);
                mNextMediaPlayer.setOnErrorListener(onErrorListener);
                mNextMediaPlayer.setOnInfoListener(onInfoListener);
                if (sync) {
                    mNextMediaPlayer.prepare();
                } else {
                    mNextMediaPlayer.setOnPreparedListener(nextMediaPlayerPrepared);
                    mNextMediaPlayer.prepareAsync();
                }
                mNextMediaPlayerState = PlayState.STATE_PREPARING;
                Logger.i(
                        TAG + " prepareNextMediaPlayer MediaPlayerState: " + mMediaPlayerState
                                + ", NextMediaPlayerState:" + mNextMediaPlayerState);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (sync) {
                mNextMediaPlayerPrepared = true;
                mNextMediaPlayer.setOnCompletionListener(onNextMediaPlayerCompleted);
            }
        }
        return result;
    }

    /**
     * Starts slot 1 and records it as playing; an IllegalStateException from MediaPlayer.start
     * reaches the caller.
     */
    private void startMediaPlayer() throws IllegalStateException {
        mMediaPlayer.start();
        mMediaPlayerState = PlayState.STATE_PLAYING;
        Logger.i(
                TAG + " startMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                        + mNextMediaPlayerState);
    }

    /**
     * Starts slot 2 and records it as playing, with the same exception behaviour as
     * startMediaPlayer.
     */
    private void startNextMediaPlayer() throws IllegalStateException {
        mNextMediaPlayer.start();
        mNextMediaPlayerState = PlayState.STATE_PLAYING;
        Logger.i(
                TAG + " startNextMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                        + mNextMediaPlayerState);
    }

    /**
     * reset() returns the player to its idle state, so it can take a new data source. Detaching
     * the listeners and clearing the prepared flag means a late callback from the old source finds
     * nothing attached.
     */
    private void stopMediaPlayer() {
        mMediaPlayer.reset();
        mMediaPlayer.setOnErrorListener(null);
        mMediaPlayer.setOnInfoListener(null);
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnBufferingUpdateListener(null);
        mMediaPlayerState = PlayState.STATE_IDLE;
        mMediaPlayerPrepared = false;
        Logger.i(
                TAG + " stopMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                        + mNextMediaPlayerState);
    }

    /**
     * Same reset and detach as stopMediaPlayer, for slot 2.
     */
    private void stopNextMediaPlayer() {
        mNextMediaPlayer.reset();
        mNextMediaPlayer.setOnErrorListener(null);
        mNextMediaPlayer.setOnInfoListener(null);
        mNextMediaPlayer.setOnPreparedListener(null);
        mNextMediaPlayer.setOnCompletionListener(null);
        mNextMediaPlayer.setOnBufferingUpdateListener(null);
        mNextMediaPlayerState = PlayState.STATE_IDLE;
        mNextMediaPlayerPrepared = false;
        Logger.i(
                TAG + " stopNextMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:"
                        + mNextMediaPlayerState);
    }

    public interface OnBufferingUpdateListener {

        public void onBufferingUpdate(MultiMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {

        public void onCompletion(MultiMediaPlayer mp);
    }

    public interface OnErrorListener {

        public boolean onError(MultiMediaPlayer mp, int what, int extra);
    }

    /**
     * One method per timeout kind, each called by EventHandler on the handler's looper thread.
     */
    public interface OnPlayTimeOutListener {

        public void onUrlValidTimeOut(MultiMediaPlayer mp);

        public void onBufferingPauseTimeOut(MultiMediaPlayer mp);

        public void onPreParingTimeOut(MultiMediaPlayer mp);
    }

    public interface OnInfoListener {

        public boolean onInfo(MultiMediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {

        /**
         * The return value is not read by this class.
         */
        public boolean onPrepared(MultiMediaPlayer mp);
    }

    /**
     * Each setter stores the listener as given; passing null removes it, since every call site
     * checks for null.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnPlayTimeOutListener(OnPlayTimeOutListener listener) {
        mOnPlayTimeOutListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Replaces any pending preparing timeout with one 30 s from now, so repeated calls restart the
     * wait instead of stacking messages.
     */
    private void startPreparingMonitor() {
        Logger.i(TAG + " startPreparingMonitor.");
        mHandler.removeMessages(PREPARING_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(PREPARING_TIMEOUT, TIMEOUT_DELAY);
    }

    private void stopPreparingMonitor() {
        Logger.i(TAG + " stopPreparingMonitor.");
        mHandler.removeMessages(PREPARING_TIMEOUT);
    }

    /**
     * Removes and re-arms in the same way as the preparing timeout. It also records setBufferTime,
     * which start uses to decide whether to re-arm after a pause.
     */
    private void startBufferingMonitor(long setBufferTime) {
        Logger.i(TAG + " startBufferingMonitor.");
        mHandler.removeMessages(BUFFERING_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(BUFFERING_TIMEOUT, TIMEOUT_DELAY);
        mCurrentBufferPauseTime = setBufferTime;
    }

    /**
     * clearBufferTime false, as pause passes, keeps the start time so start can re-arm the
     * timeout; true ends the buffering episode.
     */
    private void stopBufferingMonitor(boolean clearBufferTime) {
        Logger.i(TAG + " stopBufferingMonitor. clearBufferTime: " + clearBufferTime);
        mHandler.removeMessages(BUFFERING_TIMEOUT);
        if (clearBufferTime) {
            mCurrentBufferPauseTime = 0;
        }
    }

    /**
     * delay is the URL's remaining lifetime in ms, as computed by start.
     */
    private void startPlayUrlAddressValidMonitor(long delay) {
        Logger.i(TAG + " startPlayUrlAddressValidMonitor, delay: " + delay);
        mHandler.removeMessages(CURRENT_PLAYER_URLVALID_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(CURRENT_PLAYER_URLVALID_TIMEOUT, delay);
    }

    private void stopPlayUrlAddressValidMonitor() {
        Logger.i(TAG + " stopPlayUrlAddressValidMonitor.");
        mHandler.removeMessages(CURRENT_PLAYER_URLVALID_TIMEOUT);
    }

    /**
     * Dispatches timeout messages on the looper chosen in the constructor. It holds the player
     * weakly and passes it to the listeners; once the player is gone, pending messages are dropped
     * with a warning.
     */
    private class EventHandler extends Handler {

        private WeakReference<MultiMediaPlayer> mMultiMediaPlayer;

        public EventHandler(MultiMediaPlayer mp, Looper looper) {
            super(looper);
            mMultiMediaPlayer = new WeakReference<MultiMediaPlayer>(mp);
        }

        @Override
        public void handleMessage(Message msg) {
            MultiMediaPlayer player = mMultiMediaPlayer.get();
            if (player == null) {
                Logger.w(TAG + " mediaplayer went away with unhandled events");
                return;
            }

            switch (msg.what) {
                case CURRENT_PLAYER_URLVALID_TIMEOUT:
                    if (mOnPlayTimeOutListener != null) {
                        mOnPlayTimeOutListener.onUrlValidTimeOut(player);
                    }
                    break;
                case BUFFERING_TIMEOUT:
                    if (mOnPlayTimeOutListener != null) {
                        mOnPlayTimeOutListener.onBufferingPauseTimeOut(player);
                    }
                    break;
                case PREPARING_TIMEOUT:
                    if (mOnPlayTimeOutListener != null) {
                        mOnPlayTimeOutListener.onPreParingTimeOut(player);
                    }
                    break;
                // start sends this when the current slot had already reached 100%, and it is
                // reported as a 100% buffering update.
                case BUFFERING_COMPLETED:
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(player, 100);
                    }
                    break;
                default:
                    Logger.e(TAG + " Unknown message type " + msg.what);
            }
        }
    }

}
