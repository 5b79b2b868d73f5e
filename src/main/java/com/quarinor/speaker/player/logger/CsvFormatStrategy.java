/*
 * Builds CSV log lines and hands each one to a LogStrategy. A Builder gathers the strategy, a
 * default tag, the date flag and a folder, and build() fixes them in final fields. When no
 * strategy is supplied, a private file strategy is created at build time, and the folder is made
 * then. log() picks the message's tag or the default, then joins an optional timestamp, the level
 * name, the escaped tag and the escaped message with commas.
 */
package com.quarinor.speaker.player.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats each message as one CSV line: date (when showDateInfo), level, tag, message. The line
 * goes to the given LogStrategy, or, when none is given, is appended to logs.csv in the folder.
 */
public class CsvFormatStrategy implements FormatStrategy {

    private static final String SEPARATOR = ",";

    private final LogStrategy logStrategy;
    private final String tag;
    private final boolean showDateInfo;

    private CsvFormatStrategy(Builder builder) {
        // Without a logStrategy the folder must be set: new File((String) null) throws
        // NullPointerException, so build() fails.
        logStrategy = builder.logStrategy != null ? builder.logStrategy
                : new FileLogStrategy(builder.folder);
        tag = builder.tag;
        showDateInfo = builder.showDateInfo;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String messageTag, String message) {
        // Logger passes a null tag, so its lines carry the builder's tag, which is "Logger" unless
        // changed.
        String lineTag = messageTag != null ? messageTag : tag;
        StringBuilder line = new StringBuilder();
        if (showDateInfo) {
            // A new SimpleDateFormat is made on each call because that class is not thread-safe,
            // and log may be reached from several threads.
            line.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                    .append(SEPARATOR);
        }
        // Example: INFO with tag DLNA and message a,b gives INFO,DLNA,"a,b" after the date field.
        line.append(level(priority)).append(SEPARATOR)
                .append(csvField(lineTag)).append(SEPARATOR)
                .append(csvField(message));
        logStrategy.log(priority, lineTag, line.toString());
    }

    private static String level(int priority) {
        switch (priority) {
            case Log.VERBOSE: return "VERBOSE";
            case Log.DEBUG: return "DEBUG";
            case Log.INFO: return "INFO";
            case Log.WARN: return "WARN";
            case Log.ERROR: return "ERROR";
            case Log.ASSERT: return "ASSERT";
            // Priorities outside android.util.Log's constants are still logged, labelled UNKNOWN.
            default: return "UNKNOWN";
        }
    }

    /** Quotes a field holding a separator, quote or line break, as CSV does. */
    private static String csvField(String value) {
        // A null tag or message gives an empty field, not the text null.
        if (value == null) {
            return "";
        }
        if (value.contains(SEPARATOR) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            // Example: say "hi" becomes "say ""hi""", with the inner quotes doubled and the whole
            // field quoted.
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /** Appends each line to folder/logs.csv; the folder is made when the strategy is built. */
    private static class FileLogStrategy implements LogStrategy {
        private final File file;

        FileLogStrategy(String folder) {
            File dir = new File(folder);
            // The mkdirs result is ignored; if the folder cannot be made, each later write fails
            // and its line is dropped.
            dir.mkdirs();
            file = new File(dir, "logs.csv");
        }

        /**
         * Synchronized so lines from concurrent callers don't interleave; the file is reopened in
         * append mode and closed for every line.
         */
        @Override
        public synchronized void log(int priority, String tag, String message) {
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(message);
                writer.write("\n");
            } catch (IOException ignore) {
                // A log line that cannot be written is dropped.
            }
        }
    }

    public static final class Builder {
        private LogStrategy logStrategy;
        private String tag = "Logger";
        private boolean showDateInfo = true;
        private String folder;

        private Builder() {
        }

        public Builder logStrategy(LogStrategy val) {
            logStrategy = val;
            return this;
        }

        public Builder tag(String val) {
            tag = val;
            return this;
        }

        public Builder showDateInfo(boolean val) {
            showDateInfo = val;
            return this;
        }

        public Builder folder(String val) {
            folder = val;
            return this;
        }

        public CsvFormatStrategy build() {
            return new CsvFormatStrategy(this);
        }
    }
}
