package com.quarinor.speaker.player.mhdInterface.unisound.bean;

/**
 * A song as the music server answers it for an id: its playable link and what is shown about it.
 */
public class SongInfo {
    private String title;
    private String url;
    private String artist;
    private String album;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }
}
