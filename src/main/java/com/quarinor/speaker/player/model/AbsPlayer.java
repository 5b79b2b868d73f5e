/*
 * A base Player that subclasses extend, overriding only what they support. It holds one listener
 * slot and the play mode. Every other Player method defined here does nothing or returns false or
 * null, so a caller gets a refusal unless a subclass overrides that method.
 */
package com.quarinor.speaker.player.model;

import com.quarinor.speaker.player.interfaces.Player;
import com.quarinor.speaker.player.interfaces.PlayerListener;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.Constant;

public abstract class AbsPlayer implements Player {

    private static final String TAG = AbsPlayer.class.getSimpleName();

    /**
     * A single slot rather than a list; subclasses read it when reporting state changes.
     */
    protected PlayerListener mPlayerListener;
    /**
     * Declared volatile so that a mode set on one thread is seen by getPlayMode on another.
     */
    protected volatile int mPlayMode = Constant.PLAY_MODE_DEFAULT;

    @Override
    public boolean setPlayMode(int mode) {
        // Any other value is logged as a warning and leaves the current mode unchanged, with false
        // returned.
        if (mode == Constant.PLAY_MODE_LIST_SHUFFLE ||
                mode == Constant.PLAY_MODE_LIST_CYCLE ||
                mode == Constant.PLAY_MODE_SINGLE_CYCLE) {
            mPlayMode = mode;
            return true;
        }
        Logger.w(TAG + " setPlayMode error, mode = " + mode);
        return false;
    }

    @Override
    public int getPlayMode() {
        return mPlayMode;
    }

    @Override
    public PlayAllStates getPlayAllStates() {
        return null;
    }

    @Override
    public PlayPositionInfo getPlayPosition() {
        return null;
    }

    @Override
    public void ackNewPage(PlayRequestInfo playRequestInfo) {
    }

    @Override
    public boolean play(PlayRequestInfo playRequestInfo, boolean isEndStart) {
        return false;
    }

    @Override
    public boolean playIndex(int playIndex, boolean isEndStart) {
        return false;
    }

    @Override
    public boolean playPre(boolean isEndStart) {
        return false;
    }

    @Override
    public boolean playNext(boolean isEndStart) {
        return false;
    }

    @Override
    public PlaySong getCurrentSongName() {
        return null;
    }

    @Override
    public void startServer() {
    }

    @Override
    public void stopServer() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean startFadeIn(long ms) {
        return false;
    }


    @Override
    public boolean stopFadeOut(long ms) {
        return false;
    }

    /**
     * Replaces any previously registered listener instead of adding a second one.
     */
    public void addListener(PlayerListener playerListener) {
        mPlayerListener = playerListener;
    }

    /**
     * Sets the slot to null; AirPortPlayer's callbacks check for null first, so later events are
     * only logged.
     */
    public void removeListener(PlayerListener listener) {
        mPlayerListener = null;
    }
}
