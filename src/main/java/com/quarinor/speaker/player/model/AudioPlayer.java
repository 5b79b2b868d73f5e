/*
 * Plays a queue of songs through two MediaPlayer instances that take turns: one plays while the
 * other prepares the following song asynchronously, so that a completion or a crossfade can switch
 * to a player that is already loaded. mCurrentMediaPlayer (1 or 2) selects which player the
 * commands and the state getters and setters act on. Each player has its own prepared flag,
 * PlayState, preparing song and paused-while-preparing flag. The play, playNext, playPre and stop
 * commands reset both players and prepare the chosen index. The prepared listener starts playback
 * on a first run, and each start reports the song and prepares the other player with the index the
 * play mode gives. Completion listeners hand off between players, Handler runnables poll for
 * preparation, crossfade position and ducking steps, and an audio focus listener pauses or ducks
 * playback.
 */
package com.quarinor.speaker.player.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quarinor.speaker.player.helpers.AudioManagerHelper;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.Common;
import com.quarinor.speaker.player.util.Constant;
import com.quarinor.speaker.player.util.IdGenerator;

public class AudioPlayer extends AbsPlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    /**
     * A value of 1 makes mMediaPlayer current. Any other value (startNextMediaPlayer sets 2) makes
     * mNextMediaPlayer current.
     */
    private int mCurrentMediaPlayer = 1;
    private Context mContext;
    /**
     * Key into mPlaySongList of the playing song. determineNextSongIndex and determinePreSongIndex
     * step from it, and isAtEndOfQueue compares it with the last key.
     */
    private int mCurrentSongIndex;
    private Handler mHandler;
    /**
     * Set by each new command. Only while it is true does mediaPlayerPrepared start the player and
     * startMediaPlayer post the crossfade loop. Once the first start clears it, a later
     * preparation of mMediaPlayer as the following song waits for a completion or a crossfade.
     */
    private boolean mFirstRun = true;
    /**
     * Set by the prepared listeners and cleared on every reset. The completion listeners and the
     * poll runnables read these flags to decide whether the other player can start now.
     */
    private boolean mMediaPlayerPrepared = false;
    private boolean mNextMediaPlayerPrepared = false;
    private MediaPlayer mMediaPlayer;
    private MediaPlayer mNextMediaPlayer;
    /**
     * The songs last handed to setDataSource. After a start they give the current index through
     * indexOfValue and become mCurrSong.
     */
    private PlaySong mMediaPlayerPreparingSong;
    private PlaySong mNextMediaPlayerPreparingSong;
    /**
     * play() fills keys 0 to n-1 with no gaps, so an entry's position matches its key.
     * indexOfValue matches entries by reference.
     */
    private SparseArray<PlaySong> mPlaySongList = new SparseArray<PlaySong>();
    private Common mApp;
    private PlayState mMediaPlayerState = PlayState.STATE_IDLE;
    private PlayState mNextMediaPlayerState = PlayState.STATE_IDLE;
    private AudioManager mAudioManager;
    /**
     * In seconds. The fade position uses it times 1000 ms, and the fade runs in 100 ms steps, of
     * which there are ten times this many.
     */
    private int mCrossfadeDuration;
    /**
     * Player volumes in the 0 to 1 scale of setVolume. crossFadeRunnable steps them, and the
     * completion listeners put them back to 0 and 1.
     */
    private float mFadeOutVolume = 1;
    private float mFadeInVolume = 0;
    /**
     * Obtained as the "msgcenter" system service. reportPlaySong sends each started song through
     * it.
     */
    private MessageDispatchManager mDispatchManager;
    // The current song
    private volatile PlaySong mCurrSong;
    /**
     * Set when pause arrives while a player is still preparing. The prepared listener then marks
     * the player paused instead of starting it, and start() clears the flag so that preparation
     * ends in a normal start.
     */
    private boolean mMediaPlayerPausedWhenPreparing = false;
    private boolean mNextMediaPlayerPausedWhenPreparing = false;
    private AudioManagerHelper mAudioManagerHelper;


    /**
     * The handler, application and players are set up before focus is requested, because a refused
     * request calls stop(). stop() resets both players, reads the play mode and prepares a song.
     * With the still-empty queue that preparation fails and returns false.
     */
    public AudioPlayer(Context context) {
        mContext = context;
        mHandler = new Handler();
        mApp = (Common) mContext.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mDispatchManager = (MessageDispatchManager) context.getSystemService("msgcenter");

        initNewMediaPlayers();
        mAudioManagerHelper = new AudioManagerHelper();
        mAudioManagerHelper.setHasAudioFocus(requestAudioFocus());
        // The crossfade length is read once here. Later changes in the application take effect
        // only for a new AudioPlayer.
        mCrossfadeDuration = mApp.getCrossfadeDuration();
    }

    /**
     * Releases any existing players, then creates two new ones in the IDLE state, with looping
     * matching the play mode and a partial wake lock so the CPU keeps running during playback.
     */
    private void initNewMediaPlayers() {
        Log.i(TAG, "initNewMediaPlayers");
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
        mCurrentMediaPlayer = 1;
        // 保证初始化的时候所有的mediaplayer 状态都是IDLE
        mMediaPlayer.reset();
        mNextMediaPlayer.reset();
        mMediaPlayerState = PlayState.STATE_IDLE;
        mNextMediaPlayerState = PlayState.STATE_IDLE;
        //Ensure as well that the looping value is set correctly.
        if (isLooping()) {
            mMediaPlayer.setLooping(true);
            mNextMediaPlayer.setLooping(true);
        }
        try {
            mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
            mNextMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        } catch (Exception e) {
            // Fall back to fresh players if the wake mode could not be set.
            mMediaPlayer = new MediaPlayer();
            mNextMediaPlayer = new MediaPlayer();
            mCurrentMediaPlayer = 1;
        }
        // The stream type is set while the players are still idle, before any data source is
        // given.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mNextMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

    }

    /**
     * Plays a new song immediately, overwriting the play queue.
     *
     * @param playRequestInfo the request whose first item is played
     * @return boolean if the song could be played, false otherwise
     */
    @Override
    public boolean play(PlayRequestInfo playRequestInfo, boolean startSelf) {
        // Resets both players and replaces the whole queue. It then prepares index 0, and the
        // first index that loads without throwing is the one that plays. The returned value is
        // prepareMediaPlayer's result: true once prepareAsync was issued, so sound starts only
        // later, in mediaPlayerPrepared.
        Log.i(TAG, "command: play song: " + playRequestInfo);
        boolean playStatus = false;
        try {
            initMediaPlayers();// media mediaplayer 初始化为idle
            mCurrentSongIndex = 0;
            // Clearing first drops keys from the previous queue. For example, a 5-song queue
            // replaced by a 2-song request keeps only keys 0 and 1, so size-based wrapping uses 2.
            mPlaySongList.clear();
            // The whole list is queued; an empty list throws here and nothing is played.
            mPlaySongList.put(0, playRequestInfo.getItemList().get(0));
            for (int i = 1; i < playRequestInfo.getItemList().size(); i++) {
                mPlaySongList.put(i, playRequestInfo.getItemList().get(i));
            }
            mFirstRun = true;

            playStatus = prepareMediaPlayer(mCurrentSongIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playStatus;
    }

    /**
     * Resets both players and prepares the index that the play mode gives after mCurrentSongIndex.
     * For example, in list cycle with 3 songs at index 2, it prepares index 0. It returns true as
     * soon as the index is not -1, whatever prepareMediaPlayer returns; -1 only comes from an
     * unrecognized play mode.
     */
    @Override
    public boolean playNext(boolean startSelf) {
        Log.i(TAG, "command: playNext");
        boolean playStatus = false;
        try {
            // Resetting first also removes pending poll and crossfade callbacks, so nothing left
            // from the old song can start a player after the new one is chosen.
            initMediaPlayers(); //重置媒体播放器准备接收下一首歌播放
            int songIndex = determineNextSongIndex();
            if (songIndex != -1) {
                mFirstRun = true;
                prepareMediaPlayer(mCurrentSongIndex = songIndex);
                playStatus = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playStatus;
    }

    /**
     * If the current song has played for more than 3000 ms, it is restarted from 0 and the index
     * stays the same. Otherwise the player is reset and the previous index from the play mode is
     * prepared.
     */
    @Override
    public boolean playPre(boolean startSelf) {
        Log.i(TAG, "command: playPre");
        try {
            // Any exception from the position query returns false without changing songs.
            if (getCurrentMediaPlayer().getCurrentPosition() > 3000) {
                getCurrentMediaPlayer().seekTo(0);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        boolean playStatus = false;
        try {
            initMediaPlayers();
            int songIndex = determinePreSongIndex();
            if (songIndex == -1) {
                playStatus = false;
            } else {
                mFirstRun = true;
                prepareMediaPlayer(mCurrentSongIndex = songIndex);
                playStatus = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playStatus;
    }

    /**
     * Puts both players back to IDLE with player 1 current, both prepared flags cleared and full
     * volume. It also removes the crossfade and start-if-prepared runnables, so a poll left from
     * the previous song cannot start a player after the queue or index changes. The
     * paused-while-preparing flags are left as they are.
     */
    private void initMediaPlayers() {
        mMediaPlayer.reset();
        mNextMediaPlayer.reset();
        mCurrentMediaPlayer = 1;
        mMediaPlayerState = PlayState.STATE_IDLE;
        mNextMediaPlayerState = PlayState.STATE_IDLE;
        mMediaPlayerPrepared = false;
        mNextMediaPlayerPrepared = false;
        Log.i(TAG, "initMediaPlayers MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);
        clearCrossfadeCallbacks();
        //If loop is enabled at the start of setting the tracks, ensure it's applied to both.
        if (isLooping()) {
            mMediaPlayer.setLooping(true);
            mNextMediaPlayer.setLooping(true);
        }
        mHandler.removeCallbacks(crossFadeRunnable);
        mHandler.removeCallbacks(startMediaPlayerIfPrepared);
        mHandler.removeCallbacks(startNextMediaPlayerIfPrepared);

        mMediaPlayer.setVolume(1, 1);
        mNextMediaPlayer.setVolume(1, 1);
    }

    /**
     * Without audio focus it returns false and starts nothing. Otherwise it picks one of three
     * cases: a pending pause during preparation is cancelled, a loaded but unstarted song goes
     * through startMediaPlayer, and anything else simply resumes the current player.
     */
    @Override
    public boolean start() {
        Log.i(TAG, "command: start");
        boolean playStatus = true;
        try {
            if (checkAndRequestAudioFocus()) {
                // The player is still preparing. Clearing the flag lets mediaPlayerPrepared start
                // it normally when preparation ends.
                if (getCurrentMediaPlayerPausedWhenPreparing()) {
                    Log.w(TAG, "Paused when preparing, waiting prepared to init");
                    setCurrentMediaPlayerPausedWhenPreparing(false);
                } else if (getCurrentMediaPlayerState() == PlayState.STATE_PREPARED
                        || mFirstRun && getCurrentMediaPlayerState() == PlayState.STATE_PAUSED) {
                    // A song loaded but never started (preloaded by stop(), or held back by a
                    // pause during the first preparation) starts as play() starts it.
                    mFirstRun = true;
                    startMediaPlayer();
                    mFirstRun = false;
                } else {
                    getCurrentMediaPlayer().start();
                    setCurrentMediaPlayerState(PlayState.STATE_PLAYING);
                    Log.i(TAG, "start MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);
                }
            } else {
                playStatus = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            playStatus = false;
        }
        return playStatus;
    }

    /**
     * The paused-while-preparing flag is set before the pause call, so it stays recorded even if
     * that call throws and false is returned.
     */
    @Override
    public boolean pause() {
        Log.i(TAG, "command: pause");
        boolean playStatus = true;
        try {
            if (getCurrentMediaPlayerState() == PlayState.STATE_PREPARING) {
                setCurrentMediaPlayerPausedWhenPreparing(true);
            }
            getCurrentMediaPlayer().pause();
            setCurrentMediaPlayerState(PlayState.STATE_PAUSED);
            Log.i(TAG, "pause MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);
        } catch (Exception e) {
            e.printStackTrace();
            playStatus = false;
        }
        return playStatus;
    }

    /**
     * Rather than halting, stop() resets both players and prepares the song that
     * determineNextSongIndex gives from mCurrentSongIndex on player 1. It starts by itself only if
     * mFirstRun is still true; otherwise the song waits in PREPARED for start(). For example, in
     * list cycle at index 2 of 3, index 0 is loaded.
     */
    @Override
    public boolean stop() {
        Log.i(TAG, "command: stop");
        boolean playStatus = true;
        try {
            initMediaPlayers();
            prepareCurrentMediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
            playStatus = false;
        }
        return playStatus;
    }



  /**
   * Asks the current player directly. Any exception gives false.
   */
  @Override
  public boolean isPlaying() {
    Log.i(TAG, "command: isPlaying");
    boolean playStatus = false;
    try {
        if (getCurrentMediaPlayer().isPlaying()) {
            playStatus = true;
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    return playStatus;
  }

  /**
   * Clean up mediaPlayers.
   */
  @Override
  public void destroy() {
      // Removing every callback and message (null token) keeps the poll, crossfade and ducking
      // runnables from touching the players after they are released.
      Log.i(TAG, "command: destroy");
      mHandler.removeCallbacksAndMessages(null);
      mAudioManager.abandonAudioFocus(audioFocusChangeListener);
      mMediaPlayer.release();
      mNextMediaPlayer.release();
  }

  /**
   * Returns true if the play mode repeats the current song.
   */
  public boolean isLooping() {
    Log.i(TAG, "command: isLooping");
      return getPlayMode() == Constant.PLAY_MODE_SINGLE_CYCLE;
  }

  /**
   * The mode is committed to preferences first, so it persists even when setting looping throws
   * and false is returned. Restarting the crossfade loop goes through clearCrossfadeCallbacks,
   * which also puts both volumes back to 1, so a fade in progress is cut off at full volume.
   */
  @Override
  public boolean setPlayMode(int mode) {
    Log.i(TAG, "command: setPlayMode, mode = "+mode);
    boolean playStatus = true;
    mApp.getSharedPreferences().edit().putInt("PlayMode", mode).commit();
    try {
        if (mode == Constant.PLAY_MODE_SINGLE_CYCLE) {
            mMediaPlayer.setLooping(true);
            mNextMediaPlayer.setLooping(true);
        } else {
            mMediaPlayer.setLooping(false);
            mNextMediaPlayer.setLooping(false);
        }
    } catch (Exception e) {
        e.printStackTrace();
        return false;
    }
    //Restart the crossfade check for the new mode.
    clearCrossfadeCallbacks();
    if (mHandler != null && mApp.isCrossfadeEnabled()) {
        mHandler.post(startCrossFadeRunnable);
    }
    return playStatus;
  }
  /**
   * Returns the song from the last start, which is null until a player has started.
   */
  @Override
  public PlaySong getCurrentSongName(){
      return  mCurrSong;
  }

  /**
   * The mode is read from shared preferences on every call, so the index choice and looping follow
   * a setPlayMode immediately. Constant.PLAY_MODE_DEFAULT applies when nothing is stored.
   */
  @Override
  public int getPlayMode() {
    Log.i(TAG, "command: getPlayMode");
      return mApp.getSharedPreferences().getInt("PlayMode", Constant.PLAY_MODE_DEFAULT);
  }

  /**
   * Loads a song into mMediaPlayer and issues prepareAsync; the mediaPlayerPrepared listener takes
   * over from there. -1 means no index is available, and true is returned without touching the
   * player. The player is reset first, because a data source can only be set on an idle player.
   */
  private boolean prepareMediaPlayer(int songIndex) {
        Log.i(TAG, "prepareMediaPlayer songIndex: " + songIndex);
        if (songIndex == -1) {
            return true;
        }
        try {
            mMediaPlayer.reset();
            mMediaPlayerPrepared = false;
            mMediaPlayerState = PlayState.STATE_IDLE;
            Log.i(TAG, "prepareMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);
            // Ensure the current track's looping state is preserved.
            if (isLooping()) {
                mMediaPlayer.setLooping(true);
            }

            // The preparing song is recorded before setDataSource. On a throw, the retry for the
            // next index overwrites it, so startMediaPlayer later finds the index of the song that
            // actually loaded.
            mMediaPlayerPreparingSong = mPlaySongList.get(songIndex);
            mMediaPlayer.setDataSource(mPlaySongList.get(songIndex).getUrl());
            mMediaPlayer.setOnPreparedListener(mediaPlayerPrepared);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.prepareAsync();
            mMediaPlayerState = PlayState.STATE_PREPARING;
            Log.i(TAG, "prepareMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);
        } catch (Exception e) {
            Log.e("DEBUG", "MESSAGE", e);
            e.printStackTrace();
            // A failed index is skipped: the next one is tried and its result returned. Recursion
            // stops at the last index.
            if (songIndex >= mPlaySongList.size() - 1) {
                return false;
            } else {
                return prepareMediaPlayer(songIndex + 1);
            }
        }
        return true;
    }

    /**
     * Mirrors prepareMediaPlayer for mNextMediaPlayer. Its prepared listener never starts playback
     * by itself, so the song waits for a completion handoff or the crossfade.
     */
    private boolean prepareNextMediaPlayer(int songIndex) {
        Log.i(TAG, "prepareNextMediaPlayer songIndex: " + songIndex);
        if (songIndex == -1) {
            return true;
        }
        try {
            mNextMediaPlayer.reset();
            mNextMediaPlayerPrepared = false;
            mNextMediaPlayerState = PlayState.STATE_IDLE;
            Log.i(TAG, "prepareNextMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);
            //Ensure the next track's looping state is preserved.
            if (isLooping()) {
                mNextMediaPlayer.setLooping(true);
            }
            mNextMediaPlayerPreparingSong = mPlaySongList.get(songIndex);
            mNextMediaPlayer.setDataSource(mPlaySongList.get(songIndex).getUrl());
            mNextMediaPlayer.setOnPreparedListener(nextMediaPlayerPrepared);
            mNextMediaPlayer.setOnErrorListener(onErrorListener);
            mNextMediaPlayer.prepareAsync();
            mNextMediaPlayerState = PlayState.STATE_PREPARING;
            Log.i(TAG, "prepareNextMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);
        } catch (Exception e) {
            e.printStackTrace();
            // Same as in prepareMediaPlayer.
            if (songIndex >= mPlaySongList.size() - 1) {
                return false;
            } else {
                return prepareNextMediaPlayer(songIndex + 1);
            }
        }
        return true;
    }

    /**
     * Makes player 1 current and starts it. It then records the song's index, reports the song,
     * and prepares player 2 with the index following it. The order matters: determineNextSongIndex
     * must see the updated mCurrentSongIndex, so in list cycle, starting index 2 of 3 prepares
     * index 0. An IllegalStateException from start() propagates before any field changes.
     */
    private void startMediaPlayer() throws IllegalStateException {
        mCurrentMediaPlayer = 1;
        //Start playing the mediaplayer
        mMediaPlayer.start();
        mMediaPlayerState = PlayState.STATE_PLAYING;

        // The index is that of the song this player prepared (past any that failed to load).
        mCurrentSongIndex = mPlaySongList.indexOfValue(mMediaPlayerPreparingSong);
        if (mFirstRun) {
            //Start the loop that checks whether the current track has reached the crossfade position.
            if (mHandler != null && mApp.isCrossfadeEnabled()) {
                mHandler.post(startCrossFadeRunnable);
            }
        }
        Log.i(TAG, "startMediaPlayer MediaPlayerPreparingSong: " + mMediaPlayerPreparingSong + ", CurrentSongIndex" + mCurrentSongIndex);
        Log.i(TAG, "startMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);

        mCurrSong = mMediaPlayerPreparingSong;
        reportPlaySong(mCurrSong);


        //Based on the current song, allow the following song to be prepared.
        prepareNextMediaPlayer(determineNextSongIndex());

    }

    /**
     * The mirror of startMediaPlayer for player 2. It does not post the crossfade loop; the
     * completion listeners re-post it at each song end.
     */
    private void startNextMediaPlayer() throws IllegalStateException {
        mCurrentMediaPlayer = 2;
        mNextMediaPlayer.start();
        mNextMediaPlayerState = PlayState.STATE_PLAYING;
        mCurrentSongIndex = mPlaySongList.indexOfValue(mNextMediaPlayerPreparingSong);

        Log.i(TAG, "startNextMediaPlayer NextMediaPlayerPreparingSong: " + mNextMediaPlayerPreparingSong + ", CurrentSongIndex" + mCurrentSongIndex);
        Log.i(TAG, "startNextMediaPlayer MediaPlayerState: " + mMediaPlayerState + ", NextMediaPlayerState:" + mNextMediaPlayerState);

        mCurrSong = mNextMediaPlayerPreparingSong;
        reportPlaySong(mCurrSong);
        //Based on the current song, allow the following song to be prepared.
        prepareMediaPlayer(determineNextSongIndex());
    }

    /**
     * Requests permanent focus on the music stream. A refusal calls stop(), which resets both
     * players and prepares a song, and returns false. The helper's focus flag is not set here.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private boolean requestAudioFocus() {
        // Request audio focus for playback
        int result = mAudioManager.requestAudioFocus(audioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Could not gain focus, interrupting the activity.
            stop();
            Log.w(TAG, "requestAudioFocus Failed");
            return false;
        }
        return true;
    }

    /**
     * Requests focus again only when the helper says focus is not held. Since the helper is
     * updated only by the constructor and the focus listener, each check requests again until a
     * gain arrives.
     */
    private boolean checkAndRequestAudioFocus() {
        if (mAudioManagerHelper.hasAudioFocus() == true){
            return true;
        } else {
            return requestAudioFocus();
        }
    }

    /**
     * List cycle steps forward and wraps. For example, size 4 at index 3 gives 0. Shuffle draws
     * Math.random() times the size, truncated to 0 through size-1, and can repeat the current
     * song. Single cycle keeps the same index. Any other mode gives -1, which the prepare methods
     * treat as nothing to do.
     */
    private int determineNextSongIndex() {
        int playMode = getPlayMode();
        int nextSongIndex = -1;
        if (playMode == Constant.PLAY_MODE_LIST_CYCLE) {
            if (mCurrentSongIndex >= mPlaySongList.size() - 1) {
                //If we've hit the end, next index is 0.
                nextSongIndex = 0;
            } else {
                //Default to being one index further in the mPlaySongList.
                nextSongIndex = mCurrentSongIndex + 1;
            }
        } else if (playMode == Constant.PLAY_MODE_LIST_SHUFFLE) {
            nextSongIndex = (int) (Math.random() * mPlaySongList.size());
        } else if (playMode == Constant.PLAY_MODE_SINGLE_CYCLE) {
            nextSongIndex = mCurrentSongIndex;
        } else {
            Log.e(TAG, "play mode error, mode = " + playMode);
        }
        return nextSongIndex;
    }

    /**
     * The mirror of determineNextSongIndex for stepping back. In list cycle, index 0 of 4 wraps to
     * 3.
     */
    private int determinePreSongIndex() {
        int playMode = getPlayMode();
        int preSongIndex = -1;
        if (playMode == Constant.PLAY_MODE_LIST_CYCLE) {
            if (mCurrentSongIndex <= 0) {
                //If we've hit the begin, pre index is size -1
                preSongIndex = mPlaySongList.size() - 1;
            } else {
                //Default to being one index back in the mPlaySongList.
                preSongIndex = mCurrentSongIndex - 1;
            }
        } else if (playMode == Constant.PLAY_MODE_LIST_SHUFFLE) {
            preSongIndex = (int) (Math.random() * mPlaySongList.size());
        } else if (playMode == Constant.PLAY_MODE_SINGLE_CYCLE) {
            preSongIndex = mCurrentSongIndex;
        } else {
            Log.e(TAG, "play mode error, mode = " + playMode);
        }
        return preSongIndex;
    }

    /**
     * stop() calls this right after initMediaPlayers has set player 1 current, so from there it
     * always prepares mMediaPlayer.
     */
    public void prepareCurrentMediaPlayer() {
        if (mCurrentMediaPlayer == 1) {
            prepareMediaPlayer(determineNextSongIndex());
        } else {
            prepareNextMediaPlayer(determineNextSongIndex());
        }
    }

    /**
     * This setter and the getters below route on mCurrentMediaPlayer. 1 selects the first player's
     * fields, and any other value selects the second player's.
     */
    public void setCurrentMediaPlayerState(PlayState state) {
        if (mCurrentMediaPlayer == 1) {
            mMediaPlayerState = state;
        } else {
            mNextMediaPlayerState = state;
        }
    }

    public PlayState getCurrentMediaPlayerState() {
        if (mCurrentMediaPlayer == 1) {
            return mMediaPlayerState;
        } else {
            return mNextMediaPlayerState;
        }
    }

    public void setCurrentMediaPlayerPausedWhenPreparing(boolean state) {
        if (mCurrentMediaPlayer == 1) {
            mMediaPlayerPausedWhenPreparing = state;
        } else {
            mNextMediaPlayerPausedWhenPreparing = state;
        }
    }

    public boolean getCurrentMediaPlayerPausedWhenPreparing() {
        if (mCurrentMediaPlayer == 1) {
            return mMediaPlayerPausedWhenPreparing;
        } else {
            return mNextMediaPlayerPausedWhenPreparing;
        }
    }

    /**
     * The player that start, pause, playPre, the focus listener and the crossfade code act on.
     */
    public MediaPlayer getCurrentMediaPlayer() {
        if (mCurrentMediaPlayer == 1) {
            return mMediaPlayer;
        } else {
            return mNextMediaPlayer;
        }
    }

    /**
     * Remove any cross-fade callbacks from the handler, and ensure the volume is set to the maximum value.
     */
    private void clearCrossfadeCallbacks() {
        // The crossfade loop and fade are stopped before the volumes are reset, so a queued fade
        // step cannot lower them again afterwards.
        if (mHandler != null) {
            mHandler.removeCallbacks(startCrossFadeRunnable);
            mHandler.removeCallbacks(crossFadeRunnable);
            //Ensure that the volume is up to date
            try {
                mMediaPlayer.setVolume(1, 1);
                mNextMediaPlayer.setVolume(1, 1);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when the stored mode is shuffle.
     */
    public boolean isShuffleOn() {
        if (getPlayMode() == Constant.PLAY_MODE_LIST_SHUFFLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: with 3 songs, index 2 is the end. With an empty queue the last index is -1.
     */
    public boolean isAtEndOfQueue() {
        if (mCurrentSongIndex == mPlaySongList.size() - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only at index 0, whatever the play mode.
     */
    public boolean isAtStartOfQueue() {
        if (mCurrentSongIndex == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Serializes the song with Gson into a one-element JSON array, wraps its text with
     * ParcelableUtil.obtain and sends it with a fresh IdGenerator id. Errors are only logged, so a
     * failed report never interrupts the start that called it.
     */
    private void reportPlaySong(PlaySong song) {
        if(song==null){
            Logger.w(TAG+" reportPlaySong song is null");
            return;
        }
        try {
            JsonArray array = new JsonArray();
            ParcelableUtil pu = null;
            JsonElement jsonElement = new Gson().toJsonTree(song);
            array.add(jsonElement);
            pu=ParcelableUtil.obtain(array.toString());

            Logger.i(TAG+" reportPlaySong result: "+array.toString());
            mDispatchManager.sendMessage(8, Constant.REPORT_PLAYING_SONG, IdGenerator.nextId(), pu);
        } catch (Exception e) {
            Logger.e(TAG + " reportPlaySong construct json error: " + e.getMessage());
        }
    }


    /**
     * The completion listener is attached only once the player is prepared. Playback starts here
     * only on a first run with focus available. Without focus, the player stays PREPARED and
     * mFirstRun stays true, so a later start() begins it.
     */
    public MediaPlayer.OnPreparedListener mediaPlayerPrepared = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mMediaPlayerPrepared = true;
                mMediaPlayerState = PlayState.STATE_PREPARED;
                Log.i(TAG, "mediaPlayerPrepared MediaPlayerState: " + String.valueOf(mMediaPlayerState) + ", NextMediaPlayerState:" + String.valueOf(mNextMediaPlayerState));
                // Set the flag for the prepared track.
                mMediaPlayer.setOnCompletionListener(onMediaPlayerCompleted);

                if (mMediaPlayerPausedWhenPreparing) {
                    Log.w(TAG, "mediaPlayerPrepared paused when preparing unable to init.");
                    mMediaPlayerPausedWhenPreparing = false;
                    mMediaPlayerState = PlayState.STATE_PAUSED;
                } else if (checkAndRequestAudioFocus()) {
                    if (mFirstRun) {
                        startMediaPlayer();
                        mFirstRun = false;
                    }
                }
        }

    };

    /**
     * Only records readiness and attaches the completion listener. This player is started by
     * onMediaPlayerCompleted, the start-if-prepared poll or crossFadeRunnable, never here.
     */
    public MediaPlayer.OnPreparedListener nextMediaPlayerPrepared = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mNextMediaPlayerPrepared = true;
                mNextMediaPlayerState = PlayState.STATE_PREPARED;
                Log.i(TAG, "nextMediaPlayerPrepared MediaPlayerState: " + String.valueOf(mMediaPlayerState) + ", NextMediaPlayerState:" + String.valueOf(mNextMediaPlayerState));
                // Set the flag for the prepared track. Next track will continue when the current
                // one is finished.
                mNextMediaPlayer.setOnCompletionListener(onNextMediaPlayerCompleted);

                // Request audio focus if it is not held; the result is not used here.
                checkAndRequestAudioFocus();
                if (mNextMediaPlayerPausedWhenPreparing) {
                    Log.w(TAG, "nextMediaPlayerPrepared paused when preparing unable to init.");
                    mNextMediaPlayerPausedWhenPreparing = false;
                    mNextMediaPlayerState = PlayState.STATE_PAUSED;
                }
        }

    };

    /**
     * The crossfade loop is restarted for the next song, and both fade values and player volumes
     * return to full before the handoff, so the next song does not start faded. If
     * crossFadeRunnable already started the other player, startNextMediaPlayer finds it playing
     * and mainly records the index, reports the song and prepares the one after. If the other
     * player is still preparing, the poll retries every 100 ms.
     */
    private MediaPlayer.OnCompletionListener onMediaPlayerCompleted = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mMediaPlayerState = PlayState.STATE_PLAYBACK_COMPLETED;
            Log.i(TAG, "onMediaPlayerCompleted MediaPlayerState: " + String.valueOf(mMediaPlayerState) + ", NextMediaPlayerState:" + String.valueOf(mNextMediaPlayerState));

            mHandler.removeCallbacks(startCrossFadeRunnable);
            mHandler.removeCallbacks(crossFadeRunnable);

            if (mHandler != null && mApp.isCrossfadeEnabled()) {
                mHandler.post(startCrossFadeRunnable);
            }

            mFadeInVolume = 0;
            mFadeOutVolume = 1;
            mMediaPlayer.setVolume(1, 1);
            mNextMediaPlayer.setVolume(1, 1);
            try {
                // Reaching the last index stops playback except in mode 2, where
                // determineNextSongIndex wraps to 0, and in shuffle, where it draws any index.
                if (isAtEndOfQueue() && getPlayMode() != Constant.PLAY_MODE_LIST_CYCLE && !isShuffleOn()) {
                    stop();
                } else if (mNextMediaPlayerPrepared) {
                    startNextMediaPlayer();
                } else {
                    //Something went wrong, need to check if the next item is prepared
                    mHandler.post(startNextMediaPlayerIfPrepared);
                }
            } catch (IllegalStateException e) {
                //Something went wrong, need to check if the next item is prepared
                mHandler.post(startNextMediaPlayerIfPrepared);
            }
        }
    };

    /**
     * The mirror of onMediaPlayerCompleted, handing off from player 2 back to player 1.
     */
    private MediaPlayer.OnCompletionListener onNextMediaPlayerCompleted = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mNextMediaPlayerState = PlayState.STATE_PLAYBACK_COMPLETED;
            Log.i(TAG, "onNextMediaPlayerCompleted MediaPlayerState: " + String.valueOf(mMediaPlayerState) + ", NextMediaPlayerState:" + String.valueOf(mNextMediaPlayerState));

            mHandler.removeCallbacks(startCrossFadeRunnable);
            mHandler.removeCallbacks(crossFadeRunnable);

            if (mHandler != null && mApp.isCrossfadeEnabled()) {
                mHandler.post(startCrossFadeRunnable);
            }

            mFadeInVolume = 0;
            mFadeOutVolume = 1;
            mMediaPlayer.setVolume(1, 1);
            mNextMediaPlayer.setVolume(1, 1);
            try {
                // Same end-of-queue rule as in onMediaPlayerCompleted.
                if (isAtEndOfQueue() && getPlayMode() != Constant.PLAY_MODE_LIST_CYCLE && !isShuffleOn()) {
                    stop();
                } else if (mMediaPlayerPrepared) {
                    startMediaPlayer();
                } else {
                    //Something went wrong, need to check if the next item is prepared
                    mHandler.post(startMediaPlayerIfPrepared);
                }
            } catch (IllegalStateException e) {
                //Something went wrong, need to check if the next item is prepared
                mHandler.post(startMediaPlayerIfPrepared);
            }
        }
    };

    /**
     * The failing player is matched by reference; anything other than mMediaPlayer is taken as the
     * second player. Returning true marks the error handled. The prepared flags are left
     * unchanged.
     */
    public MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.i(TAG, "onErrorListener mMediaPlayer: " + mediaPlayer + ", what: " + what + ", extra:" + extra);
            if (mediaPlayer == mMediaPlayer) {
                mMediaPlayerState = PlayState.STATE_ERROR;
            } else {
                mNextMediaPlayerState = PlayState.STATE_ERROR;
            }
            Log.i(TAG, "onError MediaPlayerState: " + String.valueOf(mMediaPlayerState) + ", NextMediaPlayerState:" + String.valueOf(mNextMediaPlayerState));
            //WARNING: if handled 这里如果handled为false 会调用 oncompletion函数
            return true;
        }

    };

    /**
     * A transient or permanent loss pauses the current player and clears the focus flag, but does
     * not change PlayState, so a later start() takes its plain resume branch. Ducking steps the
     * stream volume down toward index 5 and remembers the original; a gain after ducking steps it
     * back up. Otherwise a gain only sets the flag and does not resume playback.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                try {
                    //Pause playback
                    getCurrentMediaPlayer().pause();
                    mAudioManagerHelper.setHasAudioFocus(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                //Lower the volume
                mAudioManagerHelper.setAudioDucked(true);
                mAudioManagerHelper.setTargetVolume(5);
                mAudioManagerHelper.setStepDownIncrement(1);
                mAudioManagerHelper.setCurrentVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                mAudioManagerHelper.setOriginalVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                mHandler.post(duckDownVolumeRunnable);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (mAudioManagerHelper.isAudioDucked()) {
                    mAudioManagerHelper.setTargetVolume(mAudioManagerHelper.getOriginalVolume());
                    mAudioManagerHelper.setStepUpIncrement(1);
                    mAudioManagerHelper.setCurrentVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    mHandler.post(duckUpVolumeRunnable);
                    mAudioManagerHelper.setAudioDucked(false);
                } else {
                    mAudioManagerHelper.setHasAudioFocus(true);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                //Pause playback
                getCurrentMediaPlayer().pause();
                mAudioManagerHelper.setHasAudioFocus(false);
            }

        }
    };

    /**
     * Lowers the stream volume by one step every 50 ms and reads the actual volume back, until it
     * is at or below the target. Example: from 12, seven steps reach 5 in about 350 ms. A volume
     * already at or below 5 is left alone.
     */
    private Runnable duckDownVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAudioManagerHelper.getCurrentVolume() > mAudioManagerHelper.getTargetVolume()) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManagerHelper.getCurrentVolume() - mAudioManagerHelper.getStepDownIncrement(), 0);
                mAudioManagerHelper.setCurrentVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                mHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Raises the stream volume one step every 50 ms until it reaches the original volume stored
     * when ducking began.
     */
    private Runnable duckUpVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAudioManagerHelper.getCurrentVolume() < mAudioManagerHelper.getTargetVolume()) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManagerHelper.getCurrentVolume() + mAudioManagerHelper.getStepUpIncrement(), 0);
                mAudioManagerHelper.setCurrentVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                mHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Re-posted every 100 ms until mMediaPlayer is prepared, then starts it. initMediaPlayers and
     * destroy remove it.
     */
    private Runnable startMediaPlayerIfPrepared = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "startMediaPlayerIfPrepared");
            //Check to see if the item has finished preparing
            if (mMediaPlayerPrepared) {
                startMediaPlayer();
            } else {
                //Check again shortly
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Same poll for mNextMediaPlayer.
     */
    private Runnable startNextMediaPlayerIfPrepared = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "startNextMediaPlayerIfPrepared");
            if (mNextMediaPlayerPrepared) {
                startNextMediaPlayer();
            } else {
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Checks once a second whether the current song is within the last mCrossfadeDuration seconds.
     * For example, a 240000 ms song with a 5 s crossfade reaches the fade position at 235000. From
     * then on, crossFadeRunnable takes over after 100 ms and this check is not re-posted. An
     * exception, for example from getDuration, ends the loop, since nothing is posted again.
     */
    public Runnable startCrossFadeRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                Log.i(TAG, "startCrossFadeRunnable");
                if (getCurrentMediaPlayer().isPlaying()) {

                    int currentTrackDuration = getCurrentMediaPlayer().getDuration();
                    int currentTrackFadePosition = currentTrackDuration - mCrossfadeDuration * 1000;

                    //Post a runnable to fade out the volume
                    if (getCurrentMediaPlayer().getCurrentPosition() >= currentTrackFadePosition) {
                        mHandler.postDelayed(crossFadeRunnable, 100);
                    } else {
                        //Check again in a second
                        mHandler.postDelayed(startCrossFadeRunnable, 1000);
                    }
                } else {
                    //Check again in a second
                    mHandler.postDelayed(startCrossFadeRunnable, 1000);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every 100 ms it raises the incoming player by 1/(d*10) and lowers the outgoing one by the
     * same step, starting the incoming player once if it is prepared. With d = 5 the step is 0.02,
     * so 50 runs take 5 s. It does nothing in single cycle or on the last index. It keeps
     * re-posting until a completion listener removes it.
     */
    public Runnable crossFadeRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                Log.i(TAG, "crossFadeRunnable");
                if (getPlayMode() != Constant.PLAY_MODE_SINGLE_CYCLE && mPlaySongList.size() > mCurrentSongIndex + 1) {
                    // mCurrentMediaPlayer is not switched here. The switch happens when the fading
                    // player completes and its listener runs.
                    if (getCurrentMediaPlayer() == mMediaPlayer) {
                        //If playing the first mediaplayer
                        mNextMediaPlayer.setVolume(mFadeInVolume, mFadeInVolume);
                        mMediaPlayer.setVolume(mFadeOutVolume, mFadeOutVolume);

                        if (!mNextMediaPlayer.isPlaying() && mNextMediaPlayerPrepared) {
                            // Without focus the run returns without re-posting, which ends the
                            // fade with the volumes where they stood.
                            if (!checkAndRequestAudioFocus()) {
                                return;
                            }
                            mNextMediaPlayer.start();
                            mNextMediaPlayerState = PlayState.STATE_PLAYING;
                            Log.i(TAG, "crossFadeRunnable MediaPlayerState: " + String.valueOf(mMediaPlayerState) + ", NextMediaPlayerState:" + String.valueOf(mNextMediaPlayerState));
                        }
                    } else {
                        //If playing the second mediaplayer
                        mMediaPlayer.setVolume(mFadeInVolume, mFadeInVolume);
                        mNextMediaPlayer.setVolume(mFadeOutVolume, mFadeOutVolume);

                        if (!mMediaPlayer.isPlaying() && mMediaPlayerPrepared) {

                            if (!checkAndRequestAudioFocus()) {
                                return;
                            }
                            mMediaPlayer.start();
                            mMediaPlayerState = PlayState.STATE_PLAYING;
                            Log.i(TAG, "crossFadeRunnable MediaPlayerState: " + String.valueOf(mMediaPlayerState) + ", NextMediaPlayerState:" + String.valueOf(mNextMediaPlayerState));
                        }
                    }

                    // The division is done in float, so a crossfade length of 0 gives an infinite
                    // step rather than an ArithmeticException.
                    mFadeInVolume += (float) 1 / (mCrossfadeDuration * 10);
                    mFadeOutVolume -= (float) 1 / (mCrossfadeDuration * 10);

                    //While still fading
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
