/*
 * Bundles the play mode, play state, current index and song list into one Parcelable, so the whole
 * playback state can be passed between components as a single object.
 */
package com.quarinor.speaker.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 播放上下文
 */

public class PlayAllStates implements Parcelable {
    private int playMode;
    private int playState;
    private int playIndex;
    private List<PlaySong> playList;

    public PlayAllStates(int playMode, int playState, int playIndex, List<PlaySong> playList) {
        this.playMode = playMode;
        this.playState = playState;
        this.playIndex = playIndex;
        this.playList = playList;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: mode, state, index, then
     * the typed song list; changing one side without the other corrupts every field after the
     * change.
     */
    protected PlayAllStates(Parcel in) {
        playMode = in.readInt();
        playState = in.readInt();
        playIndex = in.readInt();
        playList = in.createTypedArrayList(PlaySong.CREATOR);
    }

    /**
     * Parcelable factory that the framework looks up through the static CREATOR field.
     */
    public static final Creator<PlayAllStates> CREATOR = new Creator<PlayAllStates>() {
        @Override
        public PlayAllStates createFromParcel(Parcel in) {
            return new PlayAllStates(in);
        }

        @Override
        public PlayAllStates[] newArray(int size) {
            return new PlayAllStates[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playMode);
        dest.writeInt(playState);
        dest.writeInt(playIndex);
        // A null list is written as length -1 and comes back as null from createTypedArrayList.
        dest.writeTypedList(playList);
    }

    public int getPlayMode() {
        return playMode;
    }

    public int getPlayState() {
        return playState;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    /**
     * Returns the stored list reference, not a copy, so callers' changes show up in this object.
     */
    public List<PlaySong> getPlayList() {
        return playList;
    }

    @Override
    public String toString() {
        return "PlayAllStates{" +
                "playMode=" + playMode +
                ", playState=" + playState +
                ", playIndex=" + playIndex +
                ", playList=" + playList +
                '}';
    }
}
