package com.quarinor.speaker.player.dlna.center;

/** The media a control point set on the renderer: its URI and what its DIDL-Lite metadata says. */
public class DlnaMediaModel {
    private final String mUrl;
    private final String mTitle;
    private final String mArtist;
    private final String mAlbum;

    public DlnaMediaModel(String url, String title, String artist, String album) {
        mUrl = url;
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    @Override
    public String toString() {
        return "DlnaMediaModel{url=" + mUrl + ", title=" + mTitle + ", artist=" + mArtist
                + ", album=" + mAlbum + "}";
    }
}
