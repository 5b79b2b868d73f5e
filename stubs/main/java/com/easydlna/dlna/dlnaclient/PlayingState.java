/*
 * Stand-in for the EasyDLNA client library's PlayingState: the renderer's transport state that
 * DMRClient.setStatus publishes to control points.
 */
package com.easydlna.dlna.dlnaclient;

public class PlayingState {
    public String state;
    public String status;
    public String avtUri;
    public String duration;

    public PlayingState() {
        reset();
    }

    public void reset() {
        state = "NO_MEDIA_PRESENT";
        status = "OK";
        avtUri = "";
        duration = "00:00:00";
    }
}
