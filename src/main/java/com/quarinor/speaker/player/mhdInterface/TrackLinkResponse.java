package com.quarinor.speaker.player.mhdInterface;

/**
 * Answer of the MHD track-link request; trackLink stays null when the answer holds none.
 */
public class TrackLinkResponse {
    private TrackLink trackLink;

    public TrackLink getTrackLink() {
        return trackLink;
    }
}
