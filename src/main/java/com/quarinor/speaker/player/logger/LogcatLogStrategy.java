/*
 * Passes each line unchanged to logcat at the given priority and tag.
 */
package com.quarinor.speaker.player.logger;

import android.util.Log;

/**
 * Writes each line to logcat.
 */
public class LogcatLogStrategy implements LogStrategy {

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
