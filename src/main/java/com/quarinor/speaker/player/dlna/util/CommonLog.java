package com.quarinor.speaker.player.dlna.util;

import com.quarinor.speaker.player.logger.Logger;

/**
 * Log of the dlna package: every message goes to the app's Logger under one tag.
 */
public class CommonLog {
    private final String mTag;

    public CommonLog(String tag) {
        mTag = tag;
    }

    public void i(String message) {
        Logger.i(mTag + " " + message);
    }

    public void e(String message) {
        Logger.e(mTag + " " + message);
    }
}
