package com.quarinor.speaker.player.jobs;

import static org.junit.Assert.assertEquals;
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

/** J7: a paged list asks for its next page near its end; cmd 19 hands the page in and the player goes on in it. */
@RunWith(RobolectricTestRunner.class)
public class PagingJobTest {
    private static final String KW = "100_kw_MUSIC_106364";
    private static final String PAGED = "{\"index\":0,\"itemList\":[{\"itemId\":\"1001\",\"itemType\":1},"
            + "{\"itemId\":\"1002\",\"itemType\":1},{\"itemId\":\"1003\",\"itemType\":1}]}";
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void aPagedListAsksForItsNextPageAndGoesOnInIt() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.boot();
        assertEquals(true, send(15, PAGED));
        assertEquals(true, send(6, null));
        expect(19, "{\"requestPageIndex\":2}");

        // a page without payload is dropped; then the last page comes, the playing song now first in it
        Host.send(4, 19, 0, null);
        Host.send(4, 19, 0, "{\"pageIndex\":2,\"totalPage\":2,\"curItemId\":\"1002\",\"itemList\":["
                + "{\"itemId\":\"1002\",\"itemType\":1},{\"itemId\":\"" + KW + "\",\"itemType\":1},"
                + "{\"itemId\":\"100_kw_MUSIC_1120909\",\"itemType\":1}]}");
        assertEquals(true, send(6, null));
        expect(8, KW);
        // the player loaded the page's next song, not the one it played before at that index
        DataSource next = DataSource.toDataSource("http://media.music.example/" + KW + ".mp3");
        assertTrue(players.stream().anyMatch(p -> next.equals(p.getDataSource())));
        String states = (String) send(16, null);
        assertTrue(states, states.contains("\"playIndex\":1,\"playList\":[{\"itemId\":\"1002\""));
        // the last page asks for no more
        assertEquals(1, Host.messages().stream().filter(m -> m.what == 8 && m.arg1 == 19).count());

        // paging ends with its list: a paged list, a stop, then a plain list asks for no page
        assertEquals(true, send(15, PAGED));
        assertEquals(true, send(4, null));
        assertEquals(true, send(15, PAGED.replace(",\"itemType\":1", "")));
        assertEquals(true, send(6, null));
        expect(8, "1002");
        Host.pass(500);
        assertEquals(1, Host.messages().stream().filter(m -> m.what == 8 && m.arg1 == 19).count());
    }

    private static Object send(int command, Object value) {
        return Host.command(4, command, value);
    }

    private static void expect(int report, String part) {
        assertNotNull("no report " + report + " with " + part, Host.waitForMessage(m -> m.what == 8
                && m.arg1 == report && String.valueOf(m.value).contains(part), 5000));
    }
}
