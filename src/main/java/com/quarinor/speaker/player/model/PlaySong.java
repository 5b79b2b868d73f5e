package com.quarinor.speaker.player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of a play list. The field names are the JSON names of the message center's play
 * lists and song reports (Gson reads and writes the fields). A song without url is looked up by
 * itemId; itemType 0 is news, 1 a paged list item.
 */
public class PlaySong implements Parcelable {
    private String title;
    private String url;
    private String itemId;
    private String artist;
    private String album;
    private int itemType;

    public PlaySong() {
    }

    protected PlaySong(Parcel in) {
        title = in.readString();
        url = in.readString();
        itemId = in.readString();
        artist = in.readString();
        album = in.readString();
        itemType = in.readInt();
    }

    public static final Creator<PlaySong> CREATOR = new Creator<PlaySong>() {
        @Override
        public PlaySong createFromParcel(Parcel in) {
            return new PlaySong(in);
        }

        @Override
        public PlaySong[] newArray(int size) {
            return new PlaySong[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getItemId() {
        return itemId;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getItemType() {
        return itemType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(itemId);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(itemType);
    }

    @Override
    public String toString() {
        return "PlaySong{" +
                "title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", itemId='" + itemId + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", itemType=" + itemType +
                '}';
    }
}
