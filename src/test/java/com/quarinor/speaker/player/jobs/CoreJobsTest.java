/*
 * Drives the booted app through the message center via Host: Host.send posts (what, arg1, arg2,
 * value), and the app's messages are collected in Host.messages. A command's reply is a what-8
 * message with the command in arg1 and the sender's cseq in arg2, read by reply. first takes the
 * first message of a kind and parses its JSON, unwrapping an array to its first object, and
 * positions collects the bodies of what-4194304 messages. Tests cover boot wiring, Bluetooth
 * pairing, network lists looked up on MusicServer, queries, UDID, and MQTT status requests and the
 * report interval.
 */
package com.quarinor.speaker.player.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import host.MusicServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J1 boot, J2 pairing, J3 network list, J6 queries, J8 UDID, J9 MQTT: through the message center. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Items with ids only, so title and artist must be looked up on MusicServer.
     */
    private static final String SONGS = "[{\"itemId\":\"1001\"},{\"itemId\":\"1002\"}]";
    /**
     * Left without its closing brace; callers append a body and "}}".
     */
    private static final String CONFIG = "{\"topic\":\"device/" + Host.DEVICE_ID + "/music/report/config\"";
    private static final String STATUS = "{\"topic\":\"device/" + Host.DEVICE_ID + "/music/status/request\"}";

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** The reply to command arg1 sent with cseq. */
    private static Object reply(int arg1, int cseq) {
        // Matching cseq as well as command keeps a reply to an earlier send of the same command
        // from being taken; times out into a failed assertion.
        Host.Msg msg = Host.waitForMessage(m -> m.what == 8 && m.arg1 == arg1 && m.arg2 == cseq, 5_000);
        assertNotNull("no reply to " + arg1 + "/" + cseq, msg);
        return msg.value;
    }

    private static JsonObject first(int what, int arg1, long timeoutMs) {
        Host.Msg msg = Host.waitForMessage(m -> m.what == what && m.arg1 == arg1, timeoutMs);
        assertNotNull("no report " + what + "/" + arg1, msg);
        String json = (String) msg.value;
        // Report payloads come either as a JSON array or as a single object.
        return JsonParser.parseString(json).isJsonArray()
                ? JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject()
                : JsonParser.parseString(json).getAsJsonObject();
    }

    private static List<JsonObject> positions() {
        // Bodies in arrival order; Host.clearMessages empties the source.
        return Host.messages().stream().filter(m -> m.what == 4194304)
                .map(m -> JsonParser.parseString((String) m.value).getAsJsonObject().getAsJsonObject("body"))
                .collect(Collectors.toList());
    }

    @Test
    public void j1BootBindsPlayersAndRegistersHandlers() throws Exception {
        Host.boot();
        assertNotNull(Host.service(Host.PKG + ".EchoService"));
        // the Application's disk log
        File log = new File(Host.app().getExternalFilesDir(""), "logger/logs.csv");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("APP Version: 0.2.5"));
        Class<?> easy = Host.appClass(Host.PKG + ".EchoService", Host.PKG + ".model.EasyPlayer");
        // EasyPlayer is loaded through EchoService's class loader, and after boot each of its
        // three remote players must hold a bound mIPlayer.
        Object player = ReflectionHelpers.getStaticField(easy, "mInstance");
        for (String remote : new String[] {"mNetPlayer", "mDlnaPlayer", "mAirPortPlayer"}) {
            assertNotNull(remote, ReflectionHelpers.getField(ReflectionHelpers.getField(player, remote), "mIPlayer"));
        }
        Host.send(4, 13, 1, null);
        // Command 13 with cseq 1 is answered with the play mode as JSON.
        assertEquals("{\"playMode\":2}", reply(13, 1));
        Host.send(4, 99, 2, null); // no such command: answered false
        assertEquals(false, reply(99, 2));
        Host.send(4, 64, 0, 0); // the light helper hears the user turn the light off
        // The report's data object must carry action "switch" and switcher "off".
        JsonObject light = first(33554432, 6, 5_000).getAsJsonObject("data");
        assertEquals("switch", light.get("action").getAsString());
        assertEquals("off", light.get("switcher").getAsString());
    }

    @Test
    public void j2PasskeyPairingIsConfirmedOtherVariantsAreNot() throws Exception {
        Host.boot();
        // A passkey pairing is confirmed; a PIN request for another device leaves the confirmation
        // unset, null rather than false, after 300 ms.
        assertTrue(Host.pair(123456));
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AC:37:43:00:00:02");
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        Host.pass(300);
        assertNull(shadowOf(other).getPairingConfirmation());
    }

    @Test
    public void j3NetworkListLooksUpLinksAndMovesPastUnknownIds() throws Exception {
        Host.boot();
        // 999 is unknown to the music server: a failed open, answered false, then the next song plays
        Host.send(4, 15, 1, "{\"index\":0,\"itemList\":[{\"itemId\":\"999\"},{\"itemId\":\"1002\"}]}");
        // The list is answered false because its first item failed; 1002 then plays with its
        // artist from the server, and a position report for 999 with status 4 is expected.
        assertEquals(false, reply(15, 1));
        JsonObject playing = first(8, 9, 5_000);
        assertEquals("1002", playing.get("itemId").getAsString());
        assertEquals("The Quiet Hours", playing.get("artist").getAsString());
        assertTrue(positions().stream().anyMatch(p -> p.has("music_id")
                && p.get("music_id").getAsString().equals("999") && p.get("status").getAsInt() == 4));
        Host.send(4, 8, 2, null);
        // Command 8 answers a JSON array whose first entry's album comes from the server.
        assertEquals("Night Market", JsonParser.parseString((String) reply(8, 2))
                .getAsJsonArray().get(0).getAsJsonObject().get("album").getAsString());

        // cmd 1: a song with a url plays it, from the list's first entry, without a look-up
        Host.clearMessages();
        // Server request count before command 1; the same count afterwards shows that the item
        // with a url needed no look-up.
        int asked = MusicServer.requests().size();
        Host.send(4, 1, 3, "{\"index\":1,\"itemList\":[{\"title\":\"Own\",\"itemId\":\"1003\","
                + "\"url\":\"http://media.music.example/1003.mp3\"},{\"itemId\":\"1001\"}]}");
        assertEquals(true, reply(1, 3));
        Host.send(4, 3, 4, null); // cmd 1 loads the list; start plays it
        assertEquals(true, reply(3, 4));
        assertEquals("Own", first(8, 9, 5_000).get("title").getAsString());
        assertEquals(asked, MusicServer.requests().size());

        Host.send(4, 1, 5, "{\"itemList\":[]}"); // an empty list stops the player
        // Besides the false reply, a what-32768 message with arg1 51 and value FALSE is expected
        // within 2 s.
        assertEquals(false, reply(1, 5));
        assertNotNull(Host.waitForMessage(m -> m.what == 32768 && m.arg1 == 51 && Boolean.FALSE.equals(m.value), 2_000));
    }

    @Test
    public void j6QueriesAnswerCurrentSongStatesAndBand() throws Exception {
        Host.boot();
        // Before any list plays, the current song is "[]" and command 4096 answers state 4, sort
        // 0.
        Host.send(4, 8, 1, null);
        assertEquals("[]", reply(8, 1));
        Host.send(4, 4096, 2, null);
        assertEquals("{\"playerState\":4,\"playerSort\":0}", reply(4096, 2));

        Host.send(4, 15, 3, "{\"index\":1,\"itemList\":" + SONGS + "}");
        assertEquals(true, reply(15, 3));
        first(8, 9, 5_000);
        // Three queries sent at once; each reply is matched by its own cseq, so the order of
        // answers does not matter.
        Host.send(4, 8, 4, null);
        Host.send(4, 16, 5, null);
        Host.send(4, 4096, 6, null);
        assertTrue(((String) reply(8, 4)).contains("\"itemId\":\"1002\",\"artist\":\"The Quiet Hours\""));
        JsonObject states = JsonParser.parseString((String) reply(16, 5)).getAsJsonObject();
        assertEquals(2, states.get("playMode").getAsInt());
        assertEquals(1, states.get("playState").getAsInt());
        assertEquals(1, states.get("playIndex").getAsInt());
        assertEquals(2, states.getAsJsonArray("playList").size());
        // Once playing, command 4096 answers state 3, sort 1.
        assertEquals("{\"playerState\":3,\"playerSort\":1}", reply(4096, 6));
    }

    @Test
    public void j8UdidReachesTheMusicServer() throws Exception {
        Host.boot();
        Host.send(4, 17, 1, null); // no UDID given
        assertEquals(false, reply(17, 1));
        // Index 0 starts 1001, so its look-up must carry the UDID given with cseq 2.
        Host.send(4, 17, 2, "udid-42");
        assertEquals(true, reply(17, 2));
        Host.send(4, 15, 3, "{\"index\":0,\"itemList\":" + SONGS + "}");
        assertEquals(true, reply(15, 3));
        // Each MusicServer request body is JSON with data.id and data.udid.
        assertTrue(MusicServer.requests().stream().anyMatch(r -> {
            JsonObject data = JsonParser.parseString(r).getAsJsonObject().getAsJsonObject("data");
            return data.get("id").getAsString().equals("1001") && data.get("udid").getAsString().equals("udid-42");
        }));
    }

    @Test
    public void j9MqttStatusRequestAndReportInterval() throws Exception {
        Host.boot();
        Host.send(4, 15, 1, "{\"index\":0,\"itemList\":" + SONGS + "}");
        playingReported();
        // A status request sent as what 2097152 must be answered by a what-4194304 report for the
        // song playing, 1001 with status 3.
        Host.send(2097152, 0, 0, STATUS);
        JsonObject report = first(4194304, 0, 1_000); // the monitor's default is 30 s: this answers the request
        assertEquals("device/" + Host.DEVICE_ID + "/music/status/report", report.get("topic").getAsString());
        assertEquals("1001", report.getAsJsonObject("body").get("music_id").getAsString());
        assertEquals(3, report.getAsJsonObject("body").get("status").getAsInt());

        // Sets a 1 s interval; the next two messages, one with an empty body and one with a null
        // value, must leave it at 1 s.
        Host.send(2097152, 0, 0, CONFIG + ",\"body\":{\"interval\":1}}");
        Host.send(2097152, 0, 0, CONFIG + ",\"body\":{}}"); // no interval: changes nothing
        Host.send(2097152, 0, 0, null);
        Host.clearMessages();
        // Index 1 plays 1002; two reports within 5 s show the 1 s interval, and the second one is
        // for 1002.
        Host.send(4, 15, 2, "{\"index\":1,\"itemList\":" + SONGS + "}");
        playingReported();
        assertTrue("1 s reports", Host.waitFor(() -> positions().size() >= 2, 5_000)); // not 30 s
        List<JsonObject> periodic = positions();
        assertEquals("1002", periodic.get(1).get("music_id").getAsString());
    }

    /** Waits for the position report of a song that plays, then forgets the messages so far. */
    private static void playingReported() {
        // Matches the raw text "\"status\":3" without parsing; the clear afterwards starts the
        // later checks from an empty message log.
        assertNotNull(Host.waitForMessage(m -> m.what == 4194304 && ((String) m.value).contains("\"status\":3"), 5_000));
        Host.clearMessages();
    }
}
