package com.quarinor.speaker.player.mhdInterface;

/**
 * Answer of the MHD login: data holds the server's public key in PEM text, which MhdMusicApi
 * strips down to its Base64 body.
 */
public class PublicKeyResponse {
    private String data;

    public String getData() {
        return data;
    }
}
