package com.quarinor.speaker.player.model;

/**
 * State of one MediaPlayer inside the multi-player engines.
 */
public enum PlayState {
    STATE_IDLE,
    STATE_PREPARING,
    STATE_PREPARED,
    STATE_PLAYING,
    STATE_PAUSED,
    STATE_PLAYBACK_COMPLETED,
    STATE_ERROR
}
