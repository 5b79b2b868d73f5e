package com.quarinor.speaker.player.dlna.player;

import com.quarinor.speaker.player.dlna.center.DlnaMediaModel;

/** What MusicPlayEngineImpl reports about the media it plays. */
public interface PlayerEngineListener {
    void onTrackPlay(DlnaMediaModel itemInfo);

    void onTrackStop(DlnaMediaModel itemInfo);

    void onTrackPause(DlnaMediaModel itemInfo);

    /** Loading of the media has begun. */
    void onTrackPrepareSync(DlnaMediaModel itemInfo);

    /** The media is loaded; its duration is known. */
    void onTrackPrepareComplete(DlnaMediaModel itemInfo);

    void onTrackStreamError(DlnaMediaModel itemInfo);

    void onTrackPlayComplete(DlnaMediaModel itemInfo);
}
