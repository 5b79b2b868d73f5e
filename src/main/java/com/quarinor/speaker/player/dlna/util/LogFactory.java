/*
 * Builds CommonLog instances, each carrying the single tag "DLNA".
 */
package com.quarinor.speaker.player.dlna.util;

public class LogFactory {
    private static final String TAG = "DLNA";

    public static CommonLog createLog() {
        return new CommonLog(TAG);
    }
}
