/*
 * Runs DlnaPlayer2 against ShadowPlatinumJniProxy, which acts as the control point. It sends
 * set-uri, play, pause, seek and stop actions and records, per event type, the values the player
 * sends back. ShadowMediaPlayer gives URL a 200 s length and captures each MediaPlayer the player
 * creates, while a PlayerListener records every media state number. Tests move time with flush and
 * idleFor so queued and delayed work runs. They check playback, the per-second position events,
 * the grace period during which the renderer keeps running after stop, and teardown on an
 * unplayable uri.
 */
package com.quarinor.speaker.player.dlna;

import static com.quarinor.speaker.player.dlna.jni.PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_DURATION;
import static com.quarinor.speaker.player.dlna.jni.PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE;
import static com.quarinor.speaker.player.dlna.jni.PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_POSITION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.quarinor.speaker.player.EchoExecutor;
import com.quarinor.speaker.player.interfaces.Player;
import com.quarinor.speaker.player.interfaces.PlayerListener;
import com.quarinor.speaker.player.model.DlnaPlayer2;
import com.quarinor.speaker.player.model.PlayPositionInfo;

import host.ShadowPlatinumJniProxy;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J12: a control point drives DlnaPlayer2 through the engine; the engine gets its events back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatinumJniProxy.class,
        instrumentedPackages = "com.quarinor.speaker.player.dlna.jni")
public class DlnaPlayer2Test {
    private static final String URL = "http://localhost/song.mp3";
    /**
     * State numbers in the order onMediaState delivers them; copy-on-write because delivery can
     * come from another thread than the test's.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private DlnaPlayer2 player;

    @Before
    public void setUp() throws Exception {
        ShadowPlatinumJniProxy.reset();
        // Keeps the MediaPlayer the player creates, so tests can read isPlaying and
        // getCurrentPosition on it directly.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> mediaPlayer = mp);
        // Length 200_000 ms with no preparation delay; 200 s is 3 min 20 s, hence the duration
        // event "00:03:20".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
                new ShadowMediaPlayer.MediaInfo(200_000, 0));
        player = new DlnaPlayer2(RuntimeEnvironment.getApplication());
        player.addListener(new PlayerListener() {
            @Override
            public void onMediaState(Player p, int state, PlayPositionInfo info) {
                states.add(state);
            }

            @Override
            public void onReqNewPage(int type) {
            }
        });
        player.startServer();
        // startServer gives no completion signal, so this polls up to 100 times at 20 ms, about 2
        // s, for the proxy to report running.
        for (int i = 0; i < 100 && !ShadowPlatinumJniProxy.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertTrue(ShadowPlatinumJniProxy.isRunning());
        // The renderer is expected to register a 12-character uuid.
        assertEquals(12, ShadowPlatinumJniProxy.getUuid().length());
    }

    @After
    public void tearDown() {
        player.destroy();
    }

    private static void flush() throws Exception {
        // Waits for a no-op on EchoExecutor, then runs what is due on the main looper, so the
        // effects of the last action are visible.
        EchoExecutor.getInstance().submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, running delayed posts such as the once-a-second
        // position events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<String> events(int cmd) {
        return ShadowPlatinumJniProxy.getEventValues(cmd);
    }

    @Test
    public void controlPointPlaysPausesSeeksAndStops() throws Exception {
        ShadowPlatinumJniProxy.setUri(URL, ShadowPlatinumJniProxy.didl("Song", "Singer", "Album", URL));
        ShadowPlatinumJniProxy.play();
        flush();
        // setUri followed by play gives states 3 then 1, and playing-state events TRANSITIONING
        // then PLAYING.
        assertEquals(Arrays.asList(3, 1), states);
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(Arrays.asList("00:03:20"), events(MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_DURATION));
        assertEquals(Arrays.asList("TRANSITIONING", "PLAYING"),
                events(MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE));

        // Two seconds of playback give one position event per second, "00:00:01" then "00:00:02".
        idleFor(2);
        assertEquals(Arrays.asList("00:00:01", "00:00:02"),
                events(MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_POSITION));

        ShadowPlatinumJniProxy.pause();
        flush();
        assertFalse(mediaPlayer.isPlaying());
        assertEquals(Arrays.asList(3, 1, 2), states);
        idleFor(2);
        // No position events while paused.
        assertEquals(2, events(MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_POSITION).size());

        ShadowPlatinumJniProxy.seek("00:01:30");
        flush();
        // "00:01:30" is 90 s, so the MediaPlayer is expected at 90_000 ms.
        assertEquals(90_000, mediaPlayer.getCurrentPosition());

        ShadowPlatinumJniProxy.stop();
        flush();
        assertEquals("STOPPED", last(events(MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE)));
        // The renderer stays up for the grace period, then exits.
        idleFor(4);
        // The grace period ends between 4 and 5 s after stop: still running after 4 s, gone after
        // one more second.
        assertTrue(ShadowPlatinumJniProxy.isRunning());
        idleFor(1);
        assertFalse(ShadowPlatinumJniProxy.isRunning());
        assertEquals(Arrays.asList(3, 1, 2, 0), states);
    }

    @Test
    public void setUriWithinTheGracePeriodKeepsTheRenderer() throws Exception {
        // setUri alone, without play, starts playback (states 3, 1). A second setUri 3 s after
        // stop keeps the renderer running 8 s after stop, well past the 5 s of the first test.
        ShadowPlatinumJniProxy.setUri(URL, "");
        flush();
        ShadowPlatinumJniProxy.stop();
        flush();
        idleFor(3);
        ShadowPlatinumJniProxy.setUri(URL, "");
        flush();
        idleFor(5);
        assertTrue(ShadowPlatinumJniProxy.isRunning());
        assertEquals(Arrays.asList(3, 1, 3, 1), states);
    }

    @Test
    public void completionStopsTheTrackButNotTheRenderer() throws Exception {
        // Replaces the 200 s entry with 2_000 ms, so the track ends within the 8 s idled; the last
        // playing-state event is STOPPED, but the renderer keeps running and no further state is
        // recorded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
                new ShadowMediaPlayer.MediaInfo(2_000, 0));
        ShadowPlatinumJniProxy.setUri(URL, "");
        flush();
        idleFor(8);
        assertEquals("STOPPED", last(events(MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE)));
        assertTrue(ShadowPlatinumJniProxy.isRunning());
        assertEquals(Arrays.asList(3, 1), states);
    }

    @Test
    public void unplayableUriTearsTheRendererDown() throws Exception {
        String bad = "http://localhost/missing.mp3";
        // setDataSource on this url throws IOException; expected states 3 then 0, and the renderer
        // is already down after flush, with no grace period idled.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("no such file"));
        ShadowPlatinumJniProxy.setUri(bad, "");
        flush();
        assertEquals(Arrays.asList(3, 0), states);
        assertFalse(ShadowPlatinumJniProxy.isRunning());
    }

    private static String last(List<String> values) {
        // Throws if the list is empty; callers only use it after events are expected.
        return values.get(values.size() - 1);
    }
}
