/*
 * Holds the music-by-id endpoint, which is rebuilt from BASE_URL whenever setNetEnvironment
 * switches between the two hosts.
 */
package com.quarinor.speaker.player.mhdInterface.unisound.api;

public class HttpUrl {
    private static String BASE_URL = "http://203.0.113.10:19999/";

    public static String URL_MUSIC_BY_ID = BASE_URL + "music/getActualMusicById";

    public static void setNetEnvironment(boolean wan) {
        if (wan) {
            BASE_URL = "http://203.0.113.10:19999/";
        } else {
            BASE_URL = "http://aios-home.hivoice.cn:19999/";
        }
        URL_MUSIC_BY_ID = BASE_URL + "music/getActualMusicById";
    }

    /**
     * Sets only the full URL and leaves BASE_URL unchanged, so a later setNetEnvironment call
     * overwrites it.
     */
    public static void setUrlMusicById(String url) {
        HttpUrl.URL_MUSIC_BY_ID = url + "music/getActualMusicById";
    }
}
