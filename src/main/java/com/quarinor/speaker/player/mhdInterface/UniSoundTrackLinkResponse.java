package com.quarinor.speaker.player.mhdInterface;

import java.util.List;

/**
 * Answer of the Unisound song look-up: the songs found for the id, the first being the one asked.
 */
public class UniSoundTrackLinkResponse {
    private List<UniSoundTrackLink> musicinfo;

    public List<UniSoundTrackLink> getMusicinfo() {
        return musicinfo;
    }
}
