/*
 * Drives the player end to end through Host's message interface and checks the statistics reports
 * it posts as message 33554432: news read times, net music plays, play time per play way, and the
 * news read mark sent over HTTP. The test swaps the xUtils HttpManager for a reflective proxy. The
 * proxy captures POST bodies instead of sending them and forwards every other call to the real
 * manager. Reports of a list are awaited after the next list or state change replaces it. tearDown
 * shuts the host down before putting the real manager back.
 */
package com.quarinor.speaker.player.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

/** J17: play time, news read time, Baidu and music statistics, news read mark, through the program. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobTest {
    /**
     * The real manager, captured before the proxy is installed. It stays null if the test fails
     * before that point, and then tearDown leaves the HTTP manager alone.
     */
    private HttpManager mHttp;

    @After
    public void tearDown() {
        Host.shutdown();
        if (mHttp != null) {
            x.Ext.setHttpManager(mHttp);
        }
    }

    /** A list of two of the catalogue's songs (urls 1001, 1002) under the ids given. */
    private static String list(String asr, String id1, String id2, int type) {
        // %s takes the item id, and %d takes 1 or 2, giving the urls ending 1001.mp3 and 1002.mp3.
        // Type is concatenated as a bare JSON number. asr is inserted as raw JSON, so callers pass
        // a quoted string, or null, which concatenation turns into JSON null.
        String item = "{\"itemId\":\"%s\",\"url\":\"http://media.music.example/100%d.mp3\",\"itemType\":" + type + "}";
        return "{\"asrResult\":" + asr + ",\"index\":0,\"itemList\":["
                + String.format(item, id1, 1) + "," + String.format(item, id2, 2) + "]}";
    }

    /**
     * Waits up to 5 s for a message that matches what and arg1 and whose value, turned to text,
     * contains part. A null value becomes "null", and an empty part matches any value. On failure,
     * the assertion text lists every message seen.
     */
    private static Host.Msg await(int what, int arg1, String part) {
        Host.Msg msg = Host.waitForMessage(m -> m.what == what && m.arg1 == arg1
                && String.valueOf(m.value).contains(part), 5_000);
        assertNotNull(what + "/" + arg1 + " " + part + " in " + Host.messages(), msg);
        return msg;
    }

    /**
     * Parses the report value as JSON and reads a field of its "data" object as a long, such as
     * "begin" or "end" of a play time report.
     */
    private static long time(Host.Msg playTime, String field) {
        JsonObject data = JsonParser.parseString((String) playTime.value).getAsJsonObject().getAsJsonObject("data");
        return data.get(field).getAsLong();
    }

    @Test
    public void reportsFollowWhatPlaysAndWhereItPlays() throws Exception {
        Host.boot();
        List<String> marks = new CopyOnWriteArrayList<>();   // the news read mark's server is not reachable
        mHttp = x.http();
        // Only post is intercepted. It records the request body and returns null, so no request
        // goes out; all other methods reach mHttp.
        x.Ext.setHttpManager((HttpManager) Proxy.newProxyInstance(HttpManager.class.getClassLoader(),
                new Class<?>[] {HttpManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("post")) {
                        marks.add(((RequestParams) args[0]).getBodyContent());
                        return null;
                    }
                    return method.invoke(mHttp, args);
                }));
        // The id sent here reappears later as deviceId in the news read mark.
        Host.send(4, 17, 1, "udid-7");
        Host.send(4, 15, 2, "{\"asrResult\":\"news today\",\"itemList\":[]}");   // an empty list
        // An empty item list is answered by report 8/15 with false.
        assertEquals(false, await(8, 15, "").value);

        // a news list: every id holds "tc"; the items are not music
        Host.send(4, 15, 3, list("\"news today\"", "tc_1", "tc_2", 2));
        // The list starts at index 0 (tc_1), and command 11 with 1 moves to tc_2.
        await(8, 9, "tc_1");
        Host.send(4, 11, 4, 1);
        await(8, 9, "tc_2");
        // Cleared so that the reports awaited below are only those caused by replacing the news
        // list.
        Host.clearMessages();
        Host.send(4, 15, 5, list(null, "bd_1", "zk_1", 0));
        // Replacing the list ends tc_2, so a wifi play time report with type 2 follows. Each news
        // item then appears in one report 4 with a read time of 30 and the list's query.
        await(33554432, 2, "{\"key\":\"playway_wifi\",\"data\":{\"type\":2,");
        String news = (String) await(33554432, 4, "\"query_raw\":\"news today\"").value;
        assertTrue(news, news.contains("{\"docid\":\"tc_1\",\"voice_timelen\":30,")
                && news.contains("{\"docid\":\"tc_2\",\"voice_timelen\":30,"));
        // Report 1 carries the music statistics of bd_1, the first song of the new list.
        String music = (String) await(33554432, 1, "\"music_id\":\"bd_1\"").value;
        assertTrue(music, music.endsWith("\"source\":\"baidu\"}]"));
        // Moving to index 1 ends bd_1 and yields exactly one report 5 for it, as the count below
        // checks.
        Host.send(4, 11, 6, 1);
        await(33554432, 5, "{\"assetId\":\"bd_1\",\"rate\":320,\"playTime\":");
        await(8, 9, "zk_1");
        // The mark is posted asynchronously, so the test waits for it. Only zk_1 is marked, so
        // neither tc_1, tc_2 nor bd_1 produced a mark.
        Host.waitFor(() -> !marks.isEmpty(), 2_000);
        assertEquals(1, Host.messages().stream().filter(m -> m.what == 33554432 && m.arg1 == 5).count());
        assertEquals("[{\"deviceId\":\"udid-7\",\"newsId\":\"zk_1\"}]", marks.toString());

        // waiting ends the net music, a phone plays, then a list takes over: each play time under its own key
        Host.clearMessages();
        Host.send(64, 1, 7, null);
        // Message 64/1 closes the wifi play time with type 1. Its end is kept to order it against
        // the phone's play time.
        long wifiEnd = time(await(33554432, 2, "{\"key\":\"playway_wifi\",\"data\":{\"type\":1,"), "end");
        // A phone connects and plays, reported as playState 1, before a list arrives.
        Host.bluetooth("connect");
        Host.bluetooth("play");
        await(8, 18, "{\"playState\":1}");
        Host.send(4, 15, 8, list(null, "1001", "1002", 0));
        // The new list ends the phone's play, which is reported under its own bluetooth key. Its
        // begin must not precede the wifi end.
        Host.Msg phone = await(33554432, 2, "{\"key\":\"playway_bluetooth\",");
        assertTrue(time(phone, "begin") >= wifiEnd);
        await(8, 15, "true");
        // Exactly two play time reports have come since the clear: wifi, then bluetooth.
        assertEquals(2, Host.messages().stream().filter(m -> m.what == 33554432 && m.arg1 == 2).count());
    }
}
