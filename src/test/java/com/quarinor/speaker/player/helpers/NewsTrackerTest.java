/*
 * Tests two news trackers. TxNewsTracker gets a "msgcenter" MessageDispatchManager whose receiver,
 * registered with -1, logs every message as "what/arg1 value". The test checks that read times are
 * sent once per news list and not at all for a list the tracker does not treat as news.
 * ZkNewsTracker.mark runs with the xUtils HttpManager replaced by a dynamic proxy that logs each
 * request and fails it; the earlier manager is put back in finally.
 */
package com.quarinor.speaker.player.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarinor.speaker.player.model.PlayRequestInfo;
import com.quarinor.speaker.player.model.PlaySong;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/** J17 (library-style parts): the news read-time report and the news read mark. */
@RunWith(RobolectricTestRunner.class)
public class NewsTrackerTest {

    @Test
    public void newsReadTimesAreReportedOncePerNewsList() {
        Application app = RuntimeEnvironment.getApplication();
        MessageDispatchManager center = new MessageDispatchManager();
        List<String> sent = new ArrayList<>();
        center.registerMessageReceiver((what, arg1, arg2, obj) ->
                sent.add(what + "/" + arg1 + " " + ((ParcelableUtil) obj).getValue()), -1);
        shadowOf(app).setSystemService("msgcenter", center);
        TxNewsTracker tracker = new TxNewsTracker(app);

        tracker.startTrack("news today", songs("tc_1", "tc_2"));
        // 120_500 and 60_900 ms appear as 120 and 60 in the report, whole seconds rounded down;
        // tc_9 is not in the list and appears nowhere in it.
        tracker.addReadTimeLen("tc_1", 120_500, 60_900);
        tracker.addReadTimeLen("tc_9", 1000, 1000);
        // A second report for the same list sends nothing, so only one message exists in the end.
        tracker.reportStatistics();
        tracker.reportStatistics();
        tracker.startTrack("music", songs("tc_3", "100_kw_MUSIC_1"));   // not a news list
        tracker.reportStatistics();

        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("33554432/4 "));
        // The prefix "33554432/4 " is 11 characters, so substring(11) leaves just the JSON
        // payload.
        JsonObject report = JsonParser.parseString(sent.get(0).substring(11)).getAsJsonObject();
        assertEquals("news today", report.get("query_raw").getAsString());
        // tc_2 received no time yet is reported with zeros, in list order.
        assertEquals("[{\"docid\":\"tc_1\",\"voice_timelen\":120,\"usr_play_timelen\":60},"
                + "{\"docid\":\"tc_2\",\"voice_timelen\":0,\"usr_play_timelen\":0}]",
                report.get("read_details").toString());
    }

    @Test
    public void onlyNewsIdsPostAReadMarkAndAnOfflineFailureIsSwallowed() {
        List<String> posts = new ArrayList<>();
        HttpManager offline = (HttpManager) Proxy.newProxyInstance(HttpManager.class.getClassLoader(),
                new Class<?>[] {HttpManager.class}, (proxy, method, args) -> {
                    RequestParams params = (RequestParams) args[0];
                    posts.add(method.getName() + " " + params.getUri() + " " + params.getBodyContent());
                    Callback.CommonCallback<?> callback = (Callback.CommonCallback<?>) args[1];
                    callback.onError(new IOException("offline"), false);
                    callback.onFinished();
                    return null;
                });
        HttpManager before = x.http();
        x.Ext.setHttpManager(offline);
        try {
            // mark must not throw on the error; the music id and the null id produce no post, so
            // only zk_42 reaches the proxy.
            ZkNewsTracker.mark("100_kw_MUSIC_1", "mac");
            ZkNewsTracker.mark(null, "mac");
            ZkNewsTracker.mark("zk_42", "0123456789ab");
        } finally {
            x.Ext.setHttpManager(before);
        }
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).startsWith("post http://news-stats.example/news/statRead "));
        // The limit 3 keeps any spaces inside the body in the third part.
        JsonObject body = JsonParser.parseString(posts.get(0).split(" ", 3)[2]).getAsJsonObject();
        assertEquals("zk_42", body.get("newsId").getAsString());
        assertEquals("0123456789ab", body.get("deviceId").getAsString());
    }

    private static List<PlaySong> songs(String... ids) {
        // Builds {"itemList":[{"itemId":...},...]} and lets Gson produce the PlaySong list as a
        // play request carries it.
        StringBuilder json = new StringBuilder();
        for (String id : ids) {
            json.append(json.length() == 0 ? "" : ",").append("{\"itemId\":\"").append(id).append("\"}");
        }
        return new Gson().fromJson("{\"itemList\":[" + json + "]}", PlayRequestInfo.class).getItemList();
    }
}
