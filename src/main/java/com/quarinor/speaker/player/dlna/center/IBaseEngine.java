package com.quarinor.speaker.player.dlna.center;

/** Something that runs the renderer engine. */
public interface IBaseEngine {
    boolean startEngine();

    boolean stopEngine();

    boolean restartEngine();
}
