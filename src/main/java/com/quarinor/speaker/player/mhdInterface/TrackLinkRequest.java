package com.quarinor.speaker.player.mhdInterface;

/**
 * The track-link request that MhdMusicApi turns into JSON and encrypts with the server's public
 * key: the track's id and the bit rate asked for (kbps).
 */
public class TrackLinkRequest {
    private String trackId;
    private int bitrate;

    public TrackLinkRequest(String trackId, int bitrate) {
        this.trackId = trackId;
        this.bitrate = bitrate;
    }
}
