package com.quarinor.speaker.player.logger;

/**
 * Sends every message through its format strategy (set up with a folder for CSV log files).
 */
public class DiskLogAdapter implements LogAdapter {

    private final FormatStrategy formatStrategy;

    public DiskLogAdapter(FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
