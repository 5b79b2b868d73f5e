/*
 * A DLNA media renderer built on Android's MediaPlayer. The DMRClient passes control-point
 * commands to Play, Pause, Stop, Seek, SetDataSource and GetPosition. Each of these submits its
 * work to EchoExecutor and blocks on the Future for the result. The synchronized *Internal methods
 * and reset() change the MediaPlayer, mRenderStatus and mPlayingState, then call
 * notifyStateChange, which posts message 0 to a Handler that hands the PlayingState to the
 * DMRClient. start, pause, stop, startServer and stopServer drive the same player directly, and
 * the MediaPlayer callbacks feed back into Play and Stop.
 */
package com.quarinor.speaker.player.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.easydlna.dlna.dlnaclient.DMRClient;
import com.easydlna.dlna.dlnaclient.PlayingState;
import com.quarinor.speaker.player.EchoExecutor;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.Constant;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class DlnaPlayer extends AbsPlayer implements MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    DMRClient.DMRCallback {

    private final String TAG = "DlnaPlayer"; // NON-NLS

    /**
     * Volatile because it is nulled by reset() and rebuilt by createMediaPlayer on the executor,
     * yet read directly by isPlaying and destroy on the caller's thread.
     */
    private volatile MediaPlayer mMediaPlayer = null;
    /**
     * Single shared state object sent to the DMRClient; state, status, avtUri and duration are
     * written here and cleared by its reset().
     */
    private PlayingState mPlayingState = null;
    /**
     * Last URI set by SetDataSource. reset() leaves it in place, so playInternal can reload it
     * after a stop or completion.
     */
    private String mPlayingUrl = null;
    private DMRClient mDMRClient = null;

    private Context mContext = null;

    /**
     * Keeps startServer and stopServer from starting or stopping the DMR twice.
     */
    private boolean mDMRBooted = false;

    /**
     * Render status values held in mRenderStatus.
     */
    private final int PREPARED = 0;
    private final int STARTED = 1;
    private final int PAUSED = 2;
    private final int STOP = 3;

    /**
     * Moves STOP to PREPARED in setDataSourceInternal, then to STARTED in playInternal, which can
     * alternate with PAUSED; stopInternal and reset() return it to STOP.
     */
    private volatile int mRenderStatus = STOP;

    public DlnaPlayer(Context context) {

        mContext = context;
        createMediaPlayer();
        mPlayingState = new PlayingState();
        // The player is built here, but the renderer is only started by startServer.
        mDMRClient = new DMRClient(context);
    }

    private void notifyStateChange() {
        // Posting instead of calling setStatus directly delivers every update on the looper of the
        // thread that constructed this object, whichever thread changed the state.
        mNotifyHandler.sendEmptyMessage(0);
    }

    /**
     * Returns 0 only when a player existed and stopping it raised nothing; setDataSourceInternal
     * loads a new URI only on that 0.
     */
    private synchronized int stopInternal() {
        int result = -1;
        try {
            // Set first, so the status reads STOP even if stopping then throws.
            mRenderStatus = STOP;
            if (null != mMediaPlayer) {
                if (mMediaPlayer.isPlaying()) {
                    Logger.i("DlnaPlayer media player is playing, stop it"); // NON-NLS
                    mMediaPlayer.stop();
                }

                // reset() releases the player and clears the state, so "STOPPED" and the URI, kept
                // for a later Play, are set after it.
                reset();
                mPlayingState.state = "STOPPED";
                mPlayingState.avtUri = mPlayingUrl;
                notifyStateChange();

                result = 0;
            }


        } catch (Exception e) {
            // Only IllegalStateException releases the player; other failures keep it and return
            // -1.
            if (e instanceof IllegalStateException) {
                reset();
            }
        }

        return result;
    }

    private void createMediaPlayer() {
        // Does nothing while a player exists, so a configured player is never replaced.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.i("DlnaPlayer MediaPlayer: onCompletion"); // NON-NLS
        // Stop goes through stopInternal, which releases the player but keeps mPlayingUrl, so a
        // later Play reloads the track from its start.
        Stop();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.i("DlnaPlayer MediaPlayer: onError arg1: " + what + " arg2: " + extra); // NON-NLS

        // Runs on the executor so the error report is queued after any pending command instead of
        // racing it.
        EchoExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mPlayingState.reset();
                mPlayingState.status = "ERROR_OCCURRED";
                notifyStateChange();

            }
        });

        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // playInternal only starts from PREPARED or PAUSED, so a call in any other status does
        // nothing.
        Play();

    }

    // Pushes the current playing state to the DMR client
    private Handler mNotifyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 is the only one sent here; destroy removes any still queued.
            if (msg.what == 0) {
                mDMRClient.setStatus(mPlayingState);
            }
            return true;
        }
    });

    @Override
    public void DMRServiceStatusNotify(int status) {
        // The service status is only logged; playback state is left untouched.
        if (status == 2) {
            Logger.e("DlnaPlayer DMR service error"); // NON-NLS
        } else if (status == 1) {
            Logger.e("DlnaPlayer DMR service down"); // NON-NLS
        } else if (status == 0) {
            Logger.e("DlnaPlayer DMR service up"); // NON-NLS
        }
    }

    @Override
    public int Stop() {
        Logger.i("DlnaPlayer dlna cmd: Stop"); // NON-NLS

        // The caller blocks until the executor has run stopInternal, so commands run one at a time
        // in the order received.
        Future<Integer> future = EchoExecutor.getInstance().submit(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    return stopInternal();
                }
            });

        int result = -1;
        try {
            // If the task throws or the wait is interrupted, the -1 set above is returned.
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int Seek(int seconds) {

        Logger.i("DlnaPlayer dlna cmd: Seek time: " + seconds); // NON-NLS

        final int time = seconds;

        Future<Integer> future = EchoExecutor.getInstance().submit(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    try {
                        // Status is not checked; if the player exists but is not prepared, seekTo
                        // may throw, which is handled below.
                        if (mMediaPlayer != null) {
                            // The control point gives seconds; MediaPlayer seeks in milliseconds.
                            mMediaPlayer.seekTo(time * 1000);
                        } else {
                            return -1;
                        }

                    } catch (Exception e) {
                        // An IllegalStateException releases the player and drops to STOP; any
                        // failure returns -1.
                        if (e instanceof IllegalStateException) {
                            reset();
                        }
                        return -1;
                    }

                    return 0;
                }
            });

        int result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    @Override
    public int SetDataSource(String uri) {

        Logger.i("DlnaPlayer dlna cmd: SetDataSource uri: " + uri); // NON-NLS

        final String dEventUri = uri;

        Future<Integer> future = EchoExecutor.getInstance().submit(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    return setDataSourceInternal(dEventUri);
                }
            });

        int result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Stops any loaded media, ensures a player exists, then sets the source and prepares it
     * synchronously. Only on success are the URI recorded, reported and the status set to
     * PREPARED. Playback is not started here.
     */
    private synchronized int setDataSourceInternal(String dEventUri) {
        int result = 0;

        int ret = 0;

        // Marks whether setDataSource succeeded. A failure in prepare releases the player through
        // reset, while a rejected URI leaves the new player for reuse.
        boolean setOk = false;
        Logger.i("DlnaPlayer setDataSource = " + dEventUri); // NON-NLS
        try {

            if (mRenderStatus != STOP) {
                ret = stopInternal();
            }

            createMediaPlayer();

            if (ret == 0) {
                mMediaPlayer.setDataSource(dEventUri);
                setOk = true;
                mMediaPlayer.prepare();
                // Clears the previous track's status and duration before the new URI is reported.
                mPlayingState.reset();
                mPlayingState.avtUri = dEventUri;
                mPlayingUrl = dEventUri;

                notifyStateChange();

                mRenderStatus = PREPARED;

            }
        } catch (IllegalStateException e) {
            reset();
            result = -1;
        } catch (Exception e) {
            if (setOk) {
                reset();
            }
            result = -1;
        }

        return result;
    }

    @Override
    public int GetPosition() {

        Logger.i("DlnaPlayer dlna cmd: GetPosition"); // NON-NLS

        Future<Integer> future = EchoExecutor.getInstance().submit(
            new Callable<Integer>() {
                @Override
                public Integer call() {

                    // The position is read only while STARTED or PAUSED, in milliseconds;
                    // otherwise the result is 0, as it is when the task fails.
                    if (mRenderStatus != STARTED && mRenderStatus != PAUSED) {
                        return 0;
                    } else {
                        return mMediaPlayer.getCurrentPosition();
                    }
                }
            });

        int result = 0;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int Play() {
        Logger.i("DlnaPlayer dlna cmd: Play"); // NON-NLS

        Future<Integer> future = EchoExecutor.getInstance().submit(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    return playInternal();
                }
            });

        int result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 0 both when playback starts and when there is nothing to start, for example while
     * already STARTED; -1 only on an exception.
     */
    private synchronized int playInternal() {
        int result = 0;
        try {

            if (mMediaPlayer == null) {
                createMediaPlayer();
            }

            // After a stop or completion the status is STOP but the URI remains, so reloading it
            // makes the status PREPARED and the check below starts playback again.
            if (mRenderStatus == STOP && null != mPlayingUrl) {
                setDataSourceInternal(mPlayingUrl);
            }

            if (mRenderStatus == PREPARED || mRenderStatus == PAUSED) {

                mMediaPlayer.start();
                mRenderStatus = STARTED;

                // Milliseconds. A value of -1 is shown as "00:00:00" by formatTime.
                int totalLen = mMediaPlayer.getDuration();
                Logger.i("DlnaPlayer getDuration = " + totalLen); // NON-NLS

                mPlayingState.state = "PLAYING";
                mPlayingState.duration = formatTime(totalLen);

                notifyStateChange();

                if (null != mPlayerListener) {
                    mPlayerListener.onMediaState(this,
                        Constant.MEDIA_PLAYING, null);
                }
            }
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                reset();
            }
            result = -1;
        }

        return result;
    }

    @Override
    public int Pause() {
        Logger.i("DlnaPlayer dlna cmd: Pause"); // NON-NLS

        Future<Integer> future = EchoExecutor.getInstance().submit(
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    return pauseInternal();
                }
            });

        int result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * With no player, only MEDIA_STOPPED is reported and -1 returned; no state is sent to the
     * DMRClient.
     */
    private synchronized int pauseInternal() {
        int result = -1;
        try {
            if (mMediaPlayer == null) {
                if (null != mPlayerListener) {
                    mPlayerListener.onMediaState(this,
                        Constant.MEDIA_STOPPED, null);
                }

            } else {

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }

                // Marked PAUSED even if the player was not playing, so a later Play will call
                // start(); with nothing loaded (STOP) it stays STOP, as start() would throw.
                if (mRenderStatus != STOP) {
                    mRenderStatus = PAUSED;
                }
                mPlayingState.state = "PAUSED_PLAYBACK";
                notifyStateChange();
                Logger.i("DlnaPlayer pause"); // NON-NLS
                if (null != mPlayerListener) {
                    mPlayerListener.onMediaState(this,
                        Constant.MEDIA_PAUSED, null);
                }

                result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Releases and nulls the player so the next command builds a fresh one through
     * createMediaPlayer. mPlayingUrl is kept. Being reentrant, it is safe to call from the other
     * synchronized methods.
     */
    private synchronized void reset() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mPlayingState.reset();
        mPlayingState.state = "NO_MEDIA_PRESENT";
        mRenderStatus = STOP;
        notifyStateChange();
        Logger.i("DlnaPlayer reset"); // NON-NLS

        if (null != mPlayerListener) {
            mPlayerListener.onMediaState(this,
                Constant.MEDIA_STOPPED, null);
        }
    }

    /**
     * Takes milliseconds; the fields are zero-padded. For example, 3725000 ms is 3725 s, giving
     * hours 1, minutes 2 and seconds 5, shown as "01:02:05". An unknown duration of -1 gives
     * "00:00:00".
     */
    public String formatTime(int time) {
        // Division truncates toward zero, so 3725999 ms still gives 3725 s. Any input from -999 to
        // 999 ms gives 0, and the clamps below stop negative minutes and seconds for larger
        // negative input.
        int ss = time / 1000;
        int hpos = ss / 3600;
        int mpos = (ss - 3600 * hpos) / 60;
        if (mpos < 0) {
            mpos = 0;
        }
        int spos = ss - mpos * 60 - hpos * 3600;
        if (spos < 0) {
            spos = 0;
        }
        return String.format("%02d:%02d:%02d", hpos, mpos, spos);
    }

    // start, pause, stop and stopServer run on the caller's thread, the renderer's commands on
    // EchoExecutor: the *Internal methods and reset() are synchronized so the two take turns.
    @Override
    public boolean start() {
        Logger.i("DlnaPlayer easy cmd: start"); // NON-NLS
        // The result of playInternal is dropped; this always reports true, as do pause and stop.
        playInternal();

        return true;
    }

    @Override
    public boolean pause() {
        Logger.i("DlnaPlayer easy cmd: pause"); // NON-NLS
        pauseInternal();
        return true;
    }

    @Override
    public boolean stop() {
        Logger.i("DlnaPlayer easy cmd: stop"); // NON-NLS
        stopInternal();
        return true;
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            // After reset() the player is null; the resulting exception is swallowed and false
            // returned.
            isPlaying = mMediaPlayer.isPlaying();
        } catch (Exception e) {
        }
        return isPlaying;
    }

    @Override
    public void startServer() {
        Logger.i("DlnaPlayer easy cmd: startServer"); // NON-NLS

        if (!mDMRBooted) {
            // This object becomes the DMR callback, so DMRServiceStatusNotify and the command
            // methods start receiving calls; the broadcast follows the start.
            mDMRClient.startDMR(this);
            mDMRClient.sendDMRBroadcast();
            mDMRBooted = true;
        }

    }

    @Override
    public void stopServer() {
        Logger.i("DlnaPlayer easy cmd: stopServer"); // NON-NLS
        if (mDMRBooted) {
            // Releases the media and reports NO_MEDIA_PRESENT and MEDIA_STOPPED before the
            // renderer goes down.
            reset();
            mDMRClient.stopDMR();
            mDMRBooted = false;
        }

    }

    @Override
    public void destroy() {

        Logger.i("DlnaPlayer easy cmd: destroy"); // NON-NLS
        try {
            // If the player is null (after a stop) this throws; the finally block still runs.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
        } catch (Exception e) {
            Logger.e("DlnaPlayer RenderPlayer destroy error"); // NON-NLS
        } finally {
            // Runs whether or not releasing the player failed, so the renderer is always stopped
            // and STOPPED posted.
            mDMRClient.stopDMR();
            mPlayingState.reset();
            mPlayingState.state = "STOPPED";
            notifyStateChange();
            mNotifyHandler.removeMessages(0);
        }

    }

}
