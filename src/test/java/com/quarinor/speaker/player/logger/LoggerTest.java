/*
 * Logger.i formats its message and Logger.e writes a plain one. Both end up as CSV lines in
 * logger/logs.csv, which the test reads from external files storage when that file exists and from
 * internal storage otherwise.
 */
package com.quarinor.speaker.player.logger;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app (util/Common) logs to logcat and to CSV files in its logger folder. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void messageLandsAsCsvLineInTheAppsLoggerFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        Logger.i("LoggerTest said: %d songs, \"%s\"", 3, "next");
        Logger.e("LoggerTest failed");

        File internal = new File(app.getFilesDir(), "logger/logs.csv");
        File external = new File(app.getExternalFilesDir(""), "logger/logs.csv");
        // The external file takes precedence, so a stale internal file cannot satisfy the check
        // once an external one is written.
        List<String> lines = Files.readAllLines((external.exists() ? external : internal).toPath(),
                StandardCharsets.UTF_8);
        // The line is date as yyyy.MM.dd plus a time, then level, tag EchoService and message. The
        // format arguments are applied, and because the message holds a comma and quotes, it is
        // wrapped in quotes with each inner quote doubled.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches(
                "\\d{4}\\.\\d\\d\\.\\d\\d [\\d:.]+,INFO,EchoService,\"LoggerTest said: 3 songs, \"\"next\"\"\"")));
        // A message without commas or quotes is written unquoted at the end of the line.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(",ERROR,EchoService,LoggerTest failed")));
    }
}
