package com.quarinor.speaker.player.logger;

/**
 * A destination of the Logger: it decides whether to take a message and formats it out.
 */
public interface LogAdapter {

    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
