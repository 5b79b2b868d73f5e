/*
 * Drives one MediaPlayer through a state machine kept in mState under mLock. playMedia resets the
 * player, sets the source and marks it preparing, reports onTrackPrepareSync, and only then calls
 * prepareAsync. onPrepared marks the track prepared, reports it, starts playback and reports play.
 * Every listener call runs outside the lock, and the state is checked again afterwards, so a stop
 * or a new playMedia made from a listener wins over the step that was in progress. Errors reset
 * the player to idle and are reported as stream errors.
 */
package com.quarinor.speaker.player.dlna.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.quarinor.speaker.player.dlna.center.DlnaMediaModel;
import com.quarinor.speaker.player.dlna.util.CommonLog;
import com.quarinor.speaker.player.dlna.util.LogFactory;

/**
 * Plays a DlnaMediaModel's url on a MediaPlayer and reports to a PlayerEngineListener. playMedia
 * loads the media and starts it once prepared. The listener is called outside the lock, as its
 * calls may come back here.
 */
public class MusicPlayEngineImpl implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final CommonLog log = LogFactory.createLog();

    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;
    /** Stopped with the media kept, so that play() loads it again. */
    private static final int STATE_STOPPED = 6;

    /**
     * Guards mMediaPlayer and every state change; the volatile fields are read without it only to
     * pick which model or listener to report.
     */
    private final Object mLock = new Object();
    private final Handler mHandler;
    private MediaPlayer mMediaPlayer;
    private volatile DlnaMediaModel mMediaModel;
    private volatile int mState = STATE_IDLE;
    private volatile PlayerEngineListener mListener;

    public MusicPlayEngineImpl(Context context) {
        // The MediaPlayer calls back on the Looper of the thread that builds it (else the main
        // one), and so does a failed load.
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // The single player is reused through reset() for every track until exit releases it;
        // after that, playMedia finds no player and reports a stream error.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    public void setPlayerListener(PlayerEngineListener listener) {
        mListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        synchronized (mLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setOnSeekCompleteListener(listener);
            }
        }
    }

    public void playMedia(DlnaMediaModel model) {
        boolean ok = false;
        synchronized (mLock) {
            mMediaModel = model;
            // The state is IDLE until the new source is set, so a failed load does not leave the
            // previous track looking playable.
            mState = STATE_IDLE;
            if (mMediaPlayer != null && model != null && model.getUrl() != null) {
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setDataSource(model.getUrl());
                    mState = STATE_PREPARING;
                    ok = true;
                } catch (Exception e) {
                    log.e("playMedia " + model + " failed: " + e);
                    // Resetting after a failed setDataSource returns the player to its idle state,
                    // so the next playMedia can reuse it.
                    mMediaPlayer.reset();
                }
            }
        }
        if (!ok) {
            // Posted rather than called, so the error arrives later, as a player error would.
            postStreamError(model);
            return;
        }
        // Reported before loading starts, so that it comes before onTrackPrepareComplete.
        if (mListener != null) {
            mListener.onTrackPrepareSync(model);
        }
        synchronized (mLock) {
            // The listener ran outside the lock; if it stopped playback or loaded other media,
            // this load is skipped.
            if (mState == STATE_PREPARING && mMediaModel == model) {
                mMediaPlayer.prepareAsync();
            }
        }
    }

    /** Media that can't be loaded is reported like a stream error: later, on the player thread. */
    private void postStreamError(final DlnaMediaModel model) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The error is dropped if another playMedia has replaced the model since it was
                // posted; models are compared by identity.
                if (mMediaModel == model && mListener != null) {
                    mListener.onTrackStreamError(model);
                }
            }
        });
    }

    /** Resumes a paused track, or loads a stopped or finished one again. */
    public void play() {
        DlnaMediaModel replay = null;
        boolean started = false;
        synchronized (mLock) {
            if (mState == STATE_PAUSED) {
                mMediaPlayer.start();
                mState = STATE_PLAYING;
                started = true;
            } else if (mState == STATE_STOPPED || mState == STATE_COMPLETED) {
                // A stopped or finished track was reset, so it is played by loading it again from
                // the start.
                replay = mMediaModel;
            }
        }
        if (replay != null) {
            playMedia(replay);
        } else if (started && mListener != null) {
            mListener.onTrackPlay(mMediaModel);
        }
    }

    public void pause() {
        synchronized (mLock) {
            if (mState != STATE_PLAYING) {
                return;
            }
            mMediaPlayer.pause();
            mState = STATE_PAUSED;
        }
        if (mListener != null) {
            mListener.onTrackPause(mMediaModel);
        }
    }

    public void stop() {
        synchronized (mLock) {
            if (mState == STATE_IDLE || mState == STATE_STOPPED) {
                return;
            }
            // reset() rather than MediaPlayer.stop(), so the player returns to idle and play() can
            // reload the same model.
            mMediaPlayer.reset();
            mState = STATE_STOPPED;
        }
        if (mListener != null) {
            mListener.onTrackStop(mMediaModel);
        }
    }

    /** time in ms. */
    public void skipTo(int time) {
        synchronized (mLock) {
            if (mState == STATE_PLAYING || mState == STATE_PAUSED) {
                // Seeks made while preparing, stopped or finished are ignored.
                mMediaPlayer.seekTo(time);
            }
        }
    }

    /** Position in ms; 0 unless playing or paused. */
    public int getCurPosition() {
        synchronized (mLock) {
            if (mState == STATE_PLAYING || mState == STATE_PAUSED) {
                return mMediaPlayer.getCurrentPosition();
            }
            return 0;
        }
    }

    /** Duration in ms once prepared; 0 before. */
    public int getDuration() {
        synchronized (mLock) {
            if (mState == STATE_PREPARED || mState == STATE_PLAYING || mState == STATE_PAUSED) {
                return mMediaPlayer.getDuration();
            }
            return 0;
        }
    }

    public boolean isPlaying() {
        // Reads the volatile state without the lock, so it may trail a change in progress.
        return mState == STATE_PLAYING;
    }

    public void exit() {
        synchronized (mLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            // After this call every state-checked method does nothing.
            mState = STATE_IDLE;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        DlnaMediaModel model;
        synchronized (mLock) {
            // Skips a preparation that a stop, error or new playMedia has already superseded.
            if (mState != STATE_PREPARING) {
                return;
            }
            mState = STATE_PREPARED;
            model = mMediaModel;
        }
        PlayerEngineListener listener = mListener;
        if (listener != null) {
            listener.onTrackPrepareComplete(model);
        }
        synchronized (mLock) {
            // onTrackPrepareComplete may have stopped playback or started other media; in either
            // case playback is not started here.
            if (mState != STATE_PREPARED) {
                return;
            }
            mMediaPlayer.start();
            mState = STATE_PLAYING;
        }
        if (listener != null) {
            listener.onTrackPlay(model);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (mLock) {
            // Completion counts only from PLAYING, so a completion that arrives after a stop or a
            // new load is ignored.
            if (mState != STATE_PLAYING) {
                return;
            }
            mState = STATE_COMPLETED;
        }
        if (mListener != null) {
            mListener.onTrackPlayComplete(mMediaModel);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.e("MediaPlayer onError what = " + what + ", extra = " + extra);
        synchronized (mLock) {
            if (mMediaPlayer != null) {
                // A player in the error state cannot be reused until it is reset; the state
                // returns to IDLE, so play() does nothing until a new playMedia.
                mMediaPlayer.reset();
            }
            mState = STATE_IDLE;
        }
        if (mListener != null) {
            mListener.onTrackStreamError(mMediaModel);
        }
        // Handled: no completion follows.
        return true;
    }
}
