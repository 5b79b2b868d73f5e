package com.quarinor.speaker.player.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J4: transport commands, the automatic next at a song's end, retries and skips on errors. */
@RunWith(RobolectricTestRunner.class)
public class TransportJobTest {
    private static final String LIST = "{\"index\":0,\"itemList\":[{\"itemId\":\"1001\"},{\"itemId\":\"1002\"},{\"itemId\":\"1003\"}]}";
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void transportCommandsDriveTheNetPlayer() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.boot();
        // the host's songs last 30 s; 1003 here ends after 1.5 s, so its end comes soon
        DataSource shortSong = DataSource.toDataSource("http://media.music.example/1003.mp3");
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(source.equals(shortSong) ? 1500 : Host.SONG_MS, 0));

        assertEquals(true, send(15, LIST));
        expect(9, "1001");
        expect(18, "{\"playState\":1}");
        assertEquals(true, send(2, null));
        expect(18, "{\"playState\":2}");
        assertEquals(true, send(3, null));
        expect(18, "{\"playState\":1}");
        // next and previous load the song without starting it; start with fade-in starts it
        assertEquals(true, send(6, null));
        expect(8, "1002");
        assertEquals(true, send(5, null));
        expect(8, "1001");
        assertEquals(true, send(12, null));
        expect(18, "{\"playState\":1}");
        Host.pass(1300);
        assertTrue("full volume once faded in", players.stream().anyMatch(p ->
                p.getState() == ShadowMediaPlayer.State.STARTED && p.getLeftVolume() == 1f));
        // play index starts 1003; at its end the list goes on by itself, wrapping to 1001
        assertEquals(true, send(11, 2));
        expect(9, "1003");
        expect(8, "1001");
        // a negative index is refused and stops the player
        assertEquals(false, send(11, -1));
        expectSync(false);

        assertEquals(true, send(15, LIST));
        assertEquals(true, send(10, null));
        expectSync(false);
        assertTrue("fades out first", players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        assertTrue("stops after the fade", Host.waitFor(() ->
                players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 4000));
        assertEquals(false, send(3, null));
    }

    @Test
    public void aSongThatFailsIsRetriedSkippedAndReported() throws Exception {
        Host.boot();
        String bad = "{\"itemId\":\"x1\",\"url\":\"http://media.music.example/x1.mp3\"}";
        assertEquals(false, send(15, "{\"index\":0,\"itemList\":[" + bad + ",{\"itemId\":\"1002\"}]}"));
        expect(14, "\"itemId\":\"x1\"");
        expect(9, "1002");
        expect(18, "{\"playState\":1}");
        assertEquals(true, send(4, null));
        expectSync(false);
        // a list of failing songs only: after five failures in a row the player gives up
        assertEquals(false, send(15, "{\"index\":0,\"itemList\":[" + bad + "," + bad.replace("x1", "x2") + "]}"));
        assertNotNull(Host.waitForMessage(m -> m.what == 8 && m.arg1 == 4 && m.arg2 < 100 && Boolean.TRUE.equals(m.value), 10_000));
        expectSync(false);
        // in shuffle, a list played at an index past its end goes on with one of its songs
        assertEquals(true, send(7, 1));
        assertEquals(false, send(15, LIST.replace("\"index\":0", "\"index\":5")));
        expect(18, "{\"playState\":1}");
    }

    private static Object send(int command, Object value) {
        Host.clearMessages();
        return Host.command(4, command, value);
    }

    private static void expect(int report, String part) {
        assertNotNull("no report " + report + " with " + part, Host.waitForMessage(m -> m.what == 8
                && m.arg1 == report && String.valueOf(m.value).contains(part), 5000));
    }

    private static void expectSync(boolean playing) {
        assertNotNull(Host.waitForMessage(m -> m.what == 32768 && m.arg1 == 51 && m.value.equals(playing), 5000));
    }
}
