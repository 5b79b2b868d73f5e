/*
 * Moves one position snapshot across Binder as a Parcelable: writeToParcel flattens the five
 * fields, and CREATOR rebuilds an instance through the Parcel constructor. Getters and setters let
 * the sender fill a snapshot before it is parcelled or serialized.
 */
package com.quarinor.speaker.player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Position of the current song: id, played and total time (ms), player status and the time
 * the position was taken (epoch ms as text). The field names are the JSON body of the MQTT
 * position report.
 */
public class PlayPositionInfo implements Parcelable {
    /**
     * Snake-case names are the JSON keys, so renaming a field changes the report body.
     */
    private String music_id;
    private int play_time;
    private int total_time;
    private int status;
    private String timestamp;

    public PlayPositionInfo() {
    }

    /**
     * Reads in exactly writeToParcel's order (a string, three ints, a string); changing one side
     * alone shifts every later field.
     */
    protected PlayPositionInfo(Parcel in) {
        music_id = in.readString();
        play_time = in.readInt();
        total_time = in.readInt();
        status = in.readInt();
        timestamp = in.readString();
    }

    public static final Creator<PlayPositionInfo> CREATOR = new Creator<PlayPositionInfo>() {
        @Override
        public PlayPositionInfo createFromParcel(Parcel in) {
            return new PlayPositionInfo(in);
        }

        @Override
        public PlayPositionInfo[] newArray(int size) {
            // Returns an array of nulls for the Parcel code to fill.
            return new PlayPositionInfo[size];
        }
    };

    public String getMusic_id() {
        return music_id;
    }

    public void setMusic_id(String music_id) {
        this.music_id = music_id;
    }

    public int getPlay_time() {
        return play_time;
    }

    public void setPlay_time(int play_time) {
        this.play_time = play_time;
    }

    public int getTotal_time() {
        return total_time;
    }

    public void setTotal_time(int total_time) {
        this.total_time = total_time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed: Parcel.writeString records the null and readString returns it.
        dest.writeString(music_id);
        dest.writeInt(play_time);
        dest.writeInt(total_time);
        dest.writeInt(status);
        dest.writeString(timestamp);
    }

    @Override
    public String toString() {
        // Debug text only; this is not the JSON form.
        return "PlayPositionInfo{" +
                "music_id='" + music_id + '\'' +
                ", play_time=" + play_time +
                ", total_time=" + total_time +
                ", status=" + status +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
