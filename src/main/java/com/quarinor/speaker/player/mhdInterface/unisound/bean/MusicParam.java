package com.quarinor.speaker.player.mhdInterface.unisound.bean;

/**
 * The data of a music look-up request: the song's id and the device's UDID.
 */
public class MusicParam {
    private String id;
    private String udid;

    public void setId(String id) {
        this.id = id;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
}
