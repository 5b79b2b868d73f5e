/*
 * Declares what every player source must offer: transport control, list navigation with startSelf
 * flags, timed fade in and out, play mode and state queries, paged-list replies and a server
 * lifecycle that ends in destroy.
 */
package com.quarinor.speaker.player.interfaces;

import com.quarinor.speaker.player.model.PlayAllStates;
import com.quarinor.speaker.player.model.PlayPositionInfo;
import com.quarinor.speaker.player.model.PlayRequestInfo;
import com.quarinor.speaker.player.model.PlaySong;

/**
 * A player source (net music, Bluetooth, DLNA, AirPlay), local or behind a bound service.
 */
public interface Player {

    boolean start();

    boolean play(PlayRequestInfo playRequestInfo, boolean startSelf);

    boolean playIndex(int index, boolean startSelf);

    boolean startFadeIn(long ms);

    boolean stopFadeOut(long ms);

    boolean pause();

    boolean stop();

    boolean playPre(boolean startSelf);

    boolean playNext(boolean startSelf);

    boolean setPlayMode(int mode);

    /**
     * Returns the whole PlaySong, not only its name.
     */
    PlaySong getCurrentSongName();

    int getPlayMode();

    boolean isPlaying();

    PlayAllStates getPlayAllStates();

    PlayPositionInfo getPlayPosition();

    void ackNewPage(PlayRequestInfo playRequestInfo);

    void startServer();

    void stopServer();

    void destroy();
}
