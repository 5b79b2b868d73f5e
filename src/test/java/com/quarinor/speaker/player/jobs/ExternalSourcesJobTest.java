package com.quarinor.speaker.player.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.provider.Settings;

import com.quarinor.speaker.player.dlna.jni.PlatinumReflection;
import com.quarinor.speaker.player.swig.media_event_type;

import host.Host;
import host.ShadowPlatinumJniProxy;
import host.ShadowShairportJNI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * J10-J14: external sources (message-center what 64) and the phones that reach the speaker while
 * it waits for them: Bluetooth A2DP, a DLNA control point, an AirPlay sender, Wi-Fi changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalSourcesJobTest {
    private static final int LIGHT = 4096, SYNC = 32768, WAITING_LIGHT = 204, CONNECTED_LIGHT = 255;
    private static final String SONG = "http://media.music.example/1001.mp3";

    @Before
    public void setUp() throws Exception {
        ShadowPlatinumJniProxy.reset();
        Host.boot();
    }

    @After
    public void tearDown() throws Exception {
        // the AirPlay process may still withdraw its advertisement: its stop must not reach the next test
        Host.settle(Host.PKG + ".AirPlayerService", 15_000);
        Host.shutdown();
    }

    /** J10: start, restart and stop waiting; the 90 s timeout; a net song is not cut. */
    @Test
    public void waitingForExternalSources() throws Exception {
        assertEquals(false, Host.command(64, 2, null)); // not waiting: nothing to stop

        assertEquals(true, Host.command(64, 1, null));
        expect(LIGHT, WAITING_LIGHT, 0, null);
        expect(SYNC, 52, 0, true);
        assertEquals(3, deviceState());
        assertTrue(Host.waitFor(() -> ShadowPlatinumJniProxy.isRunning() && ShadowShairportJNI.isRunning(), 10_000));
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, BluetoothAdapter.getDefaultAdapter().getScanMode());

        Host.clearMessages();
        assertEquals(true, Host.command(64, 3, null));
        expect(SYNC, 52, 0, true);
        // the restart re-armed the timeout: it ends the wait 90 s later, not before
        Host.clearMessages();
        mainLooperFor(89);
        Host.pass(200);
        assertTrue(find(SYNC, 52, false).isEmpty());
        mainLooperFor(1);
        expect(LIGHT, WAITING_LIGHT, 1, null);
        expect(SYNC, 52, 0, false);
        assertEquals(0, deviceState());
        assertTrue(Host.waitFor(() -> !ShadowPlatinumJniProxy.isRunning() && !ShadowShairportJNI.isRunning(), 5_000));

        assertEquals(true, Host.command(4, 15, "{\"index\":0,\"itemList\":[{\"itemId\":\"1001\"},{\"itemId\":\"1002\"}]}"));
        expect(8, 18, null, "{\"playState\":1}");
        Host.clearMessages();
        assertEquals(false, Host.command(64, 2, null)); // net music is left playing
        assertEquals("{\"playerState\":3,\"playerSort\":1}", Host.command(4, 4096, null));
        assertTrue(find(SYNC, 51, false).isEmpty());
        assertEquals(1, deviceState());
        // waiting again stops the net music: its sync goes off
        assertEquals(true, Host.command(64, 1, null));
        expect(SYNC, 51, 0, false);
    }

    /** J11: a phone is refused unless the speaker waits; then it connects, plays, pauses, leaves. */
    @Test
    public void bluetoothPhoneWhileWaiting() throws Exception {
        Host.bluetooth("connect");
        assertTrue("refused while not waiting", Host.waitFor(() -> linked().isEmpty(), 5_000));

        assertEquals(true, Host.command(64, 1, null));
        assertTrue(Host.waitFor(ShadowPlatinumJniProxy::isRunning, 10_000));
        Host.clearMessages();
        Host.bluetooth("connect");
        expect(LIGHT, WAITING_LIGHT, 1, null);
        expect(LIGHT, CONNECTED_LIGHT, 0, null);
        assertEquals(1, linked().size());
        assertTrue(Host.waitFor(() -> !ShadowPlatinumJniProxy.isRunning(), 5_000)); // the others stop
        Host.bluetooth("play");
        expect(8, 18, null, "{\"playState\":1}");
        assertEquals("{\"playerState\":4,\"playerSort\":4}", Host.command(4, 4096, null));
        mainLooperFor(90); // the connection cleared the wait timeout
        Host.bluetooth("pause");
        expect(8, 18, null, "{\"playState\":2}");
        assertTrue(String.valueOf(expect(33554432, 2, 0, null).value).contains("playway_bluetooth"));
        assertTrue(find(SYNC, 52, false).isEmpty());
        Host.clearMessages();
        assertEquals(true, Host.command(4, 6, null)); // next, then previous: each waits for the phone's play
        Host.bluetooth("play");
        expect(8, 18, null, "{\"playState\":1}");
        Host.bluetooth("pause");
        expect(33554432, 2, 0, null);
        Host.clearMessages();
        assertEquals(true, Host.command(4, 5, null));
        Host.bluetooth("play");
        expect(8, 18, null, "{\"playState\":1}");

        Host.clearMessages();
        assertEquals(true, Host.command(64, 3, null)); // the speaker drops the phone and waits again
        expect(LIGHT, CONNECTED_LIGHT, 1, null);
        expect(SYNC, 52, 0, true);
        assertTrue(Host.waitFor(() -> linked().isEmpty(), 5_000));
        Host.bluetooth("connect");
        Host.bluetooth("play");
        expect(8, 18, null, "{\"playState\":1}");

        Host.clearMessages();
        Host.bluetooth("disconnect");
        expect(LIGHT, CONNECTED_LIGHT, 1, null);
        expect(SYNC, 52, 0, false);
        assertEquals(0, deviceState());

        assertEquals(true, Host.command(64, 1, null));
        Host.bluetooth("connect");
        Host.bluetooth("play");
        expect(8, 18, null, "{\"playState\":1}");
        assertEquals(true, Host.command(4, 10, null)); // a stop with fade-out drops the phone too
        assertTrue(Host.waitFor(() -> linked().isEmpty(), 5_000));
    }

    /** J12: a control point sets a URI and plays, seeks, pauses and stops the renderer. */
    @Test
    public void dlnaControlPointWhileWaiting() throws Exception {
        assertEquals(true, Host.command(64, 1, null));
        assertTrue(Host.waitFor(ShadowPlatinumJniProxy::isRunning, 10_000));
        Host.clearMessages();
        assertTrue(Host.outside(() -> ShadowPlatinumJniProxy.setUri(SONG,
                ShadowPlatinumJniProxy.didl("Song", "Singer", "Album", SONG))));
        assertTrue(Host.outside(ShadowPlatinumJniProxy::play));
        expect(LIGHT, WAITING_LIGHT, 1, null);
        expect(LIGHT, CONNECTED_LIGHT, 0, null);
        expect(8, 18, null, "{\"playState\":1}");
        assertEquals("{\"playerState\":4,\"playerSort\":2}", Host.command(4, 4096, null));
        assertTrue(Host.waitFor(() -> !ShadowShairportJNI.isRunning(), 5_000)); // the others stop

        assertTrue(Host.outside(() -> ShadowPlatinumJniProxy.seek("10s"))); // not a time: ignored
        assertTrue(Host.outside(() -> ShadowPlatinumJniProxy.seek("00:00:20")));
        assertTrue(Host.waitFor(() -> positions().stream().anyMatch(p -> p.compareTo("00:00:20") >= 0), 5_000));
        assertTrue(positions().stream().noneMatch(p -> p.startsWith("00:00:1")));
        assertTrue(Host.outside(ShadowPlatinumJniProxy::pause));
        expect(8, 18, null, "{\"playState\":2}");
        assertEquals(List.of("00:00:30"),
                ShadowPlatinumJniProxy.getEventValues(PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_DURATION));

        assertTrue(Host.outside(ShadowPlatinumJniProxy::stop));
        assertTrue(Host.waitFor(() -> states().contains("STOPPED"), 5_000));
        assertEquals(List.of("TRANSITIONING", "PLAYING", "PAUSED_PLAYBACK", "STOPPED"), states());
        Host.clearMessages();
        assertTrue(Host.outside(ShadowPlatinumJniProxy::play)); // play again within 5 s: it stays
        expect(8, 18, null, "{\"playState\":1}");
        mainLooperFor(5);
        Host.pass(300);
        assertTrue(ShadowPlatinumJniProxy.isRunning());
        assertEquals("{\"playerState\":4,\"playerSort\":2}", Host.command(4, 4096, null));

        assertTrue(Host.outside(ShadowPlatinumJniProxy::stop));
        Host.pass(300);
        mainLooperFor(5); // the renderer exits 5 s after a stop
        expect(LIGHT, CONNECTED_LIGHT, 1, null);
        expect(SYNC, 52, 0, false);
        assertFalse(ShadowPlatinumJniProxy.isRunning());
    }

    /** J13: the AirPlay receiver is advertised; the sender's events reach the player. */
    @Test
    public void airPlaySenderWhileWaiting() throws Exception {
        assertEquals(true, Host.command(64, 1, null));
        assertTrue(Host.waitFor(ShadowShairportJNI::isRunning, 10_000));
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(
                Host.service(Host.PKG + ".AirPlayerService"), "mPlayer"), "mPlayer");
        JmDNSImpl jmdns = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "jmdnsWrapper"), "mJmdns");
        ServiceInfo raop = jmdns.getServices().values().iterator().next();
        assertEquals("_raop._tcp.local.", raop.getType());
        assertEquals(ShadowShairportJNI.getHwAddr() + "@" + ShadowShairportJNI.getHostname(), raop.getName());
        assertEquals(Integer.parseInt(ShadowShairportJNI.getPort()), raop.getPort());

        Host.clearMessages();
        assertTrue(Host.outside(() -> ShadowShairportJNI.sendEvent(media_event_type.MEDIA_PREPARED)));
        expect(LIGHT, WAITING_LIGHT, 1, null);
        expect(LIGHT, CONNECTED_LIGHT, 0, null);
        assertTrue(Host.outside(() -> ShadowShairportJNI.sendEvent(media_event_type.MEDIA_STARTED)));
        expect(8, 18, null, "{\"playState\":1}");
        assertEquals("{\"playerState\":4,\"playerSort\":3}", Host.command(4, 4096, null));
        assertTrue(Host.waitFor(() -> !ShadowPlatinumJniProxy.isRunning(), 5_000)); // the others stop
        // the sender's pause keeps the session, so it can play again; its stop ends the session
        assertTrue(Host.outside(() -> ShadowShairportJNI.sendEvent(media_event_type.MEDIA_PAUSED)));
        expect(8, 18, null, "{\"playState\":2}");
        Host.clearMessages();
        assertTrue(Host.outside(() -> ShadowShairportJNI.sendEvent(media_event_type.MEDIA_STARTED)));
        expect(8, 18, null, "{\"playState\":1}");
        assertTrue(Host.outside(() -> ShadowShairportJNI.sendEvent(media_event_type.MEDIA_STOPPED)));
        expect(LIGHT, CONNECTED_LIGHT, 1, null);
        expect(SYNC, 52, 0, false);
        assertEquals("{\"playerState\":4,\"playerSort\":0}", Host.command(4, 4096, null));
        // playing without being prepared first is refused: the receiver is stopped
        assertTrue(Host.outside(() -> ShadowShairportJNI.sendEvent(media_event_type.MEDIA_STARTED)));
        assertTrue(Host.waitFor(() -> !ShadowShairportJNI.isRunning(), 5_000));
        assertEquals(1, find(8, 18, "{\"playState\":1}").size());
    }

    /** J14: while waiting, Wi-Fi dropping stops the DLNA and AirPlay servers, and its return starts them. */
    @Test
    public void wifiStartsAndStopsServersWhileWaiting() throws Exception {
        Host.wifi(true); // not waiting: nothing starts
        Host.pass(500);
        assertFalse(ShadowPlatinumJniProxy.isRunning() || ShadowShairportJNI.isRunning());

        assertEquals(true, Host.command(64, 1, null));
        assertTrue(Host.waitFor(() -> ShadowPlatinumJniProxy.isRunning() && ShadowShairportJNI.isRunning(), 10_000));
        Host.wifi(false);
        assertTrue(Host.waitFor(() -> !ShadowPlatinumJniProxy.isRunning() && !ShadowShairportJNI.isRunning(), 5_000));
        Host.wifi(true);
        // AirPlay starts once jmDNS has withdrawn the old advertisement (some seconds)
        assertTrue(Host.waitFor(() -> ShadowPlatinumJniProxy.isRunning() && ShadowShairportJNI.isRunning(), 15_000));
    }


    /** The message (arg2, value null: any) as it comes, or a failure. */
    private static Host.Msg expect(int what, int arg1, Integer arg2, Object value) {
        Host.Msg msg = Host.waitForMessage(m -> m.what == what && m.arg1 == arg1
                && (arg2 == null || m.arg2 == arg2) && (value == null || value.equals(m.value)), 8_000);
        assertNotNull("no what=" + what + " arg1=" + arg1 + " arg2=" + arg2 + " " + value + " in " + Host.messages(), msg);
        return msg;
    }

    private static List<Host.Msg> find(int what, int arg1, Object value) {
        List<Host.Msg> found = new ArrayList<>();
        for (Host.Msg m : Host.messages()) {
            if (m.what == what && m.arg1 == arg1 && value.equals(m.value)) {
                found.add(m);
            }
        }
        return found;
    }

    private static int deviceState() {
        return Settings.Global.getInt(Host.app().getContentResolver(), "echo_scene_for_interrupt", -1);
    }

    /** Lets the main looper's clock (EasyPlayer's and DlnaPlayer2's delays) run s seconds ahead. */
    private static void mainLooperFor(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private static List<BluetoothDevice> linked() {
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(Host.app(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                devices.addAll(proxy.getConnectedDevices());
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, 10);
        return devices;
    }

    private static List<String> positions() {
        return ShadowPlatinumJniProxy.getEventValues(PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_POSITION);
    }

    private static List<String> states() {
        return ShadowPlatinumJniProxy.getEventValues(PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_PLAYINGSTATE);
    }
}
