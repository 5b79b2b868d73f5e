package com.quarinor.speaker.player;

import com.quarinor.speaker.player.IPlayerCallback;
import com.quarinor.speaker.player.model.PlayAllStates;
import com.quarinor.speaker.player.model.PlayPositionInfo;
import com.quarinor.speaker.player.model.PlayRequestInfo;
import com.quarinor.speaker.player.model.PlaySong;

// The player API a bound player service offers (PlayerBinderWrapper answers it).
interface IPlayer {
    boolean start();
    boolean play(in PlayRequestInfo playRequestInfo, boolean startSelf);
    boolean playIndex(int index, boolean startSelf);
    boolean startFadeIn(long duration);
    boolean stopFadeOut(long duration);
    boolean pause();
    boolean stop();
    boolean playPre(boolean startSelf);
    boolean playNext(boolean startSelf);
    boolean setPlayMode(int mode);
    PlaySong getCurrentSongName();
    int getPlayMode();
    boolean isPlaying();
    PlayAllStates getPlayAllStates();
    PlayPositionInfo getPlayPosition();
    void ackNewPage(in PlayRequestInfo playRequestInfo);
    void startServer();
    void stopServer();
    void registerCallback(IPlayerCallback cb);
    void unregisterCallback(IPlayerCallback cb);
}
