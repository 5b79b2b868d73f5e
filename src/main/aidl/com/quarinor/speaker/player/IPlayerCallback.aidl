package com.quarinor.speaker.player;

import com.quarinor.speaker.player.model.PlayPositionInfo;

// Reports of a bound player service to its client (RemotePlayer).
interface IPlayerCallback {
    void onMediaState(int state, in PlayPositionInfo playPositionInfo);
    void onReqNewPage(int type);
}
