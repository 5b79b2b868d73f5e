/*
 * A mutable holder for a snapshot of music status: the current song, an item id, play mode and
 * play state strings, volume, a control command and a collected flag. Each setter stores its value
 * without validation, and each getter returns it as stored. toString renders every field in one
 * line, quoting the string fields.
 */
package com.quarinor.speaker.player.mhdInterface.unisound.bean;

public class MusicInfo {
    private SongInfo currentSongInfo;
    private String itemId;
    private String playMode;
    /**
     * setPlayState stores any string unchecked; nothing here limits it to the MUSIC_STATE_* values
     * below.
     */
    private String playState;
    /**
     * No range is enforced; setVolume accepts negative or very large values as given.
     */
    private int volume;
    private String controlCmd;
    /**
     * The boolean getter is named isCollected() and the setter setCollected(), the usual bean
     * pattern for a field of this name.
     */
    private boolean isCollected;

    public final static String MUSIC_STATE_PLAYING = "playing";// 播放中

    public final static String MUSIC_STATE_PAUSE = "pause";// 暂停

    public final static String MUSIC_STATE_STOP = "stop";// 停止

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean collected) {
        isCollected = collected;
    }

    public String getControlCmd() {
        return controlCmd;
    }

    public void setControlCmd(String controlCmd) {
        this.controlCmd = controlCmd;
    }

    public SongInfo getCurrentSongInfo() {
        return currentSongInfo;
    }

    public void setCurrentSongInfo(SongInfo currentSongInfo) {
        this.currentSongInfo = currentSongInfo;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPlayMode() {
        return playMode;
    }

    public void setPlayMode(String playMode) {
        this.playMode = playMode;
    }

    public String getPlayState() {
        return playState;
    }

    public void setPlayState(String playState) {
        this.playState = playState;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and currentSongInfo is shown through its own
        // toString.
        return "MusicInfo{" +
                "currentSongInfo=" + currentSongInfo +
                ", itemId='" + itemId + '\'' + ", playMode='" + playMode +
                '\'' + ", playState='" + playState + '\'' + ", volume=" +
                volume + ", controlCmd='" + controlCmd + '\'' +
                ", isCollected=" + isCollected + '}';
    }
}
