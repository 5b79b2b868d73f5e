package com.quarinor.speaker.player.logger;

/**
 * Turns a message into its output form and hands it to a LogStrategy.
 */
public interface FormatStrategy {

    void log(int priority, String tag, String message);
}
