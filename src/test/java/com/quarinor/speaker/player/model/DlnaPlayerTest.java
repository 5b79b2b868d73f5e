/*
 * Runs DlnaPlayer as a renderer driven through the EasyDLNA DMR client's callback, the way a
 * control point would drive it. Every media source lasts 200 s; BROKEN raises a player error 1 s
 * in. Each test reads the state, URI and duration the client publishes after the main looper runs,
 * and the listener collects the numeric states the player reports. setUp starts the server, which
 * makes the client running and announced.
 */
package com.quarinor.speaker.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.easydlna.dlna.dlnaclient.DMRClient;
import com.easydlna.dlna.dlnaclient.PlayingState;
import com.quarinor.speaker.player.interfaces.Player;
import com.quarinor.speaker.player.interfaces.PlayerListener;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J21: a control point drives the older renderer through the EasyDLNA DMR client. */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerTest {
    private static final String A = "http://localhost/a.mp3";
    private static final String B = "http://localhost/b.mp3";
    private static final String BROKEN = "http://localhost/broken.mp3";
    private final List<Integer> states = new ArrayList<>();
    private DlnaPlayer player;

    @Before
    public void setUp() {
        // Each prepare gets a fresh MediaInfo. Only BROKEN also schedules an error at 1000 ms,
        // with what 1 and extra -1004.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(200_000, 0);
            if (source.equals(DataSource.toDataSource(BROKEN))) {
                media.scheduleErrorAtOffset(1000, 1, -1004);
            }
            return media;
        });
        player = new DlnaPlayer(RuntimeEnvironment.getApplication());
        player.addListener(new PlayerListener() {
            @Override
            public void onMediaState(Player p, int state, PlayPositionInfo info) {
                states.add(state);
            }

            @Override
            public void onReqNewPage(int pageNumber) {
            }
        });
        player.startServer();
    }

    @Test
    public void controlPointPlaysPausesSeeksAndStopsAndStateFollows() {
        DMRClient dmr = DMRClient.running();
        assertTrue(dmr.isAnnounced());
        DMRClient.DMRCallback cp = dmr.getCallback();
        assertEquals(0, cp.SetDataSource(A));
        assertEquals(0, cp.Play());
        idle(0);
        assertTrue(player.isPlaying());
        // 200 000 ms is 3 minutes 20 seconds, published as 00:03:20.
        assertState(dmr, "PLAYING", A, "00:03:20");
        assertEquals(0, cp.Seek(30));
        idle(0);
        // Seek takes seconds, and GetPosition answers in ms: 30 s gives 30 000.
        assertEquals(30_000, cp.GetPosition());
        assertEquals(0, cp.Pause());
        idle(0);
        assertFalse(player.isPlaying());
        assertState(dmr, "PAUSED_PLAYBACK", A, "00:03:20");
        assertEquals(0, cp.SetDataSource(B));   // a new URI while paused stops the old one
        idle(0);
        assertState(dmr, "PLAYING", B, "00:03:20");
        assertEquals(0, cp.Stop());
        idle(0);
        assertFalse(player.isPlaying());
        assertState(dmr, "STOPPED", B, "00:00:00");
        // Play 1, pause 2, the old URI stopped by the new one 0, B playing 1, stop 0.
        assertEquals(Arrays.asList(1, 2, 0, 1, 0), states);

        player.stopServer();
        assertNull(DMRClient.running());
    }

    @Test
    public void mediaEndStreamErrorAndBadUriReachControlPoint() {
        DMRClient dmr = DMRClient.running();
        DMRClient.DMRCallback cp = dmr.getCallback();
        cp.SetDataSource(A);
        cp.Play();
        // 201 s passes the 200 s end, so the renderer stops and the published duration returns to
        // 00:00:00.
        idle(201_000);
        assertFalse(player.isPlaying());
        assertState(dmr, "STOPPED", A, "00:00:00");

        cp.SetDataSource(BROKEN);
        // 2 s is past BROKEN's 1 s error offset.
        idle(2000);
        cp.GetPosition();   // the error is handled on the renderer's executor
        idle(0);
        assertEquals("ERROR_OCCURRED", dmr.getStatus().status);

        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/gone.mp3"), new IOException());
        // An IOException while loading makes SetDataSource return -1, and the position reads 0.
        assertEquals(-1, cp.SetDataSource("http://localhost/gone.mp3"));
        assertEquals(0, cp.GetPosition());
        cp.Stop();
        // destroy after a stop still withdraws the renderer, so the client is no longer running.
        player.destroy();   // after a stop the renderer is still withdrawn
        assertNull(DMRClient.running());
    }

    /**
     * State, URI and duration are compared as one string, so a failure shows all three together.
     */
    private static void assertState(DMRClient dmr, String state, String uri, String duration) {
        PlayingState published = dmr.getStatus();
        assertEquals(state + " " + uri + " [" + duration + "]",
                published.state + " " + published.avtUri + " [" + published.duration + "]");
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
