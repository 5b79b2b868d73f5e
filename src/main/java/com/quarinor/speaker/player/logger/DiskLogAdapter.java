package com.quarinor.speaker.player.logger;

/**
 * Sends every message through its format strategy (set up with a folder for CSV log files).
 */
public class DiskLogAdapter extends AndroidLogAdapter {

    public DiskLogAdapter(FormatStrategy formatStrategy) {
        super(formatStrategy);
    }
}
