package com.quarinor.speaker.player.logger;

/**
 * Where a formatted log line finally goes (logcat, a file).
 */
public interface LogStrategy {

    void log(int priority, String tag, String message);
}
