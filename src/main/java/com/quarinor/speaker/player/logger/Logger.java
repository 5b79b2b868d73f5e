package com.quarinor.speaker.player.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logging front: each message goes to every added adapter. With args, the message is a
 * format string (String.format); without, it is taken as it is.
 */
public final class Logger {

    private static final List<LogAdapter> sAdapters = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addLogAdapter(LogAdapter adapter) {
        sAdapters.add(adapter);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private static void log(int priority, String message, Object... args) {
        String text = (args == null || args.length == 0) ? message : String.format(message, args);
        for (LogAdapter adapter : sAdapters) {
            if (adapter.isLoggable(priority, null)) {
                adapter.log(priority, null, text);
            }
        }
    }
}
