/*
 * Stand-in for the speaker's ROM and the outside world, run from the command line (the host's
 * start, see Host): boots the app under Robolectric, then takes commands typed on standard input
 * (or read from the file given as argument), one a line, and prints every message-center message
 * as "msg what=.. arg1=.. arg2=.. payload=..". Commands:
 *   <tester.MessageSender method> [int ...]   e.g. sendMusicPlayList, pauseMusicPlay, nextMusicPlay
 *   send WHAT ARG1 ARG2 [VALUE]               VALUE: a number, true/false, or text (JSON)
 *   wait MS                                   let time pass
 *   pair                                      a phone asks to pair (passkey confirmation)
 *   bt connect|play|pause|disconnect          the A2DP phone
 *   dlna seturi URL|play|pause|stop|seek HH:MM:SS   a DLNA control point
 *   airplay prepared|playing|paused|stopped   an AirPlay sender
 *   wifi on|off                               Wi-Fi connects or drops
 *   visualizer [BIN] [LEVEL]                  one capture of the audio the light effect hears
 *   log on|off                                the app's log on standard error
 *   quit
 */
package host;

import android.content.Context;

import com.quarinor.speaker.player.swig.media_event_type;
import com.quarinor.speaker.player.tester.MessageSender;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private static final String QUIT = "quit";

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("host.script", args[0]);
        }
        // Robolectric 4.18 prints every broadcast's receivers on standard error: not the app's
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        // the app's executors are not daemon threads: end them with the program
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session runs as a Robolectric test, on Robolectric's main thread. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            String script = System.getProperty("host.script");
            InputStream in = script == null ? System.in : new FileInputStream(script);
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    System.err.println("host: " + e);
                }
                lines.add(QUIT);
            }, "input");
            reader.setDaemon(true);

            boolean echo = script != null || System.console() == null;
            Host.onMessage(msg -> System.out.println("msg " + msg));
            Host.boot();
            System.out.println("host: booted; music server " + Host.musicServer());
            reader.start();
            while (true) {
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                if (line == null) {
                    Host.pump();
                    continue;
                }
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (echo) {
                    System.out.println("> " + line);
                }
                if (line.equals(QUIT)) {
                    break;
                }
                try {
                    command(line.split("\\s+"));
                } catch (Exception e) {
                    System.out.println("host: " + line + ": " + e);
                }
            }
            Host.shutdown();
        }
    }

    static void command(String[] w) throws Exception {
        switch (w[0]) {
            case "send":
                Host.send(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                        w.length > 4 ? value(String.join(" ", Arrays.copyOfRange(w, 4, w.length))) : null);
                break;
            case "wait":
                Host.pass(Long.parseLong(w[1]));
                break;
            case "pair":
                System.out.println("host: pairing confirmed: " + Host.pair(123456));
                break;
            case "bt":
                Host.bluetooth(w[1]);
                break;
            case "dlna":
                boolean taken = Host.outside(() -> dlna(w));
                if (!taken) {
                    System.out.println("host: no DLNA renderer runs");
                }
                break;
            case "airplay":
                media_event_type event = w[1].equals("prepared") ? media_event_type.MEDIA_PREPARED
                        : w[1].equals("playing") ? media_event_type.MEDIA_STARTED
                        : w[1].equals("paused") ? media_event_type.MEDIA_PAUSED
                        : w[1].equals("stopped") ? media_event_type.MEDIA_STOPPED : null;
                if (event == null) {
                    throw new IllegalArgumentException("airplay prepared|playing|paused|stopped");
                }
                if (!Host.outside(() -> ShadowShairportJNI.sendEvent(event))) {
                    System.out.println("host: no AirPlay receiver runs");
                }
                break;
            case "wifi":
                Host.wifi(w[1].equals("on"));
                break;
            case "visualizer":
                int colour = Host.visualizer(w.length > 1 ? Integer.parseInt(w[1]) : 2,
                        w.length > 2 ? Integer.parseInt(w[2]) : 100);
                System.out.println(colour < 0 ? "host: no visualizer listens"
                        : String.format("host: LED colour #%06X", colour));
                break;
            case "log":
                ShadowLog.stream = w[1].equals("on") ? System.err : null;
                break;
            default:
                sender(w);
        }
    }

    private static boolean dlna(String[] w) {
        switch (w[1]) {
            case "seturi":
                return ShadowPlatinumJniProxy.setUri(w[2], ShadowPlatinumJniProxy.didl("DLNA track", "", "", w[2]));
            case "play":
                return ShadowPlatinumJniProxy.play();
            case "pause":
                return ShadowPlatinumJniProxy.pause();
            case "stop":
                return ShadowPlatinumJniProxy.stop();
            case "seek":
                return ShadowPlatinumJniProxy.seek(w[2]);
            default:
                throw new IllegalArgumentException("dlna seturi URL|play|pause|stop|seek HH:MM:SS");
        }
    }

    /** A number, true/false, or the text itself, wrapped as the message center's payload. */
    private static Object value(String text) {
        if (text.matches("-?\\d+")) {
            return Integer.parseInt(text);
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    /** The tester client: MessageSender's command of that name, with the app context and int args. */
    private static void sender(String[] w) throws Exception {
        for (Method method : MessageSender.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(w[0]) && types.length == w.length && types[0] == Context.class) {
                Object[] args = new Object[types.length];
                args[0] = Host.app();
                for (int i = 1; i < args.length; i++) {
                    args[i] = Integer.parseInt(w[i]);
                }
                method.invoke(null, args);
                return;
            }
        }
        throw new IllegalArgumentException("unknown command; commands: a tester.MessageSender method [int ...],"
                + " send WHAT ARG1 ARG2 [VALUE], wait MS, pair, bt, dlna, airplay, wifi, visualizer, log, quit");
    }
}
