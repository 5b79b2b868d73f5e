/*
 * Exercises the player services through binder calls under Host, which boots the app and can start
 * a service in a process of its own. The first test binds NetPlayerService and registers an
 * IPlayerCallback stub that logs states as "state musicId" and page requests as "page n". It plays
 * a two-item paged list, checks the states and queries, pause, and that unregistering ends
 * callbacks, then drives BluetoothPlayerService through Host's Bluetooth events. The second test
 * checks that RemotePlayer stops forwarding calls once destroyed.
 */
package com.quarinor.speaker.player.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.gson.Gson;
import com.quarinor.speaker.player.IPlayer;
import com.quarinor.speaker.player.IPlayerCallback;
import com.quarinor.speaker.player.NetPlayerService;
import com.quarinor.speaker.player.model.PlayAllStates;
import com.quarinor.speaker.player.model.PlayPositionInfo;
import com.quarinor.speaker.player.model.PlayRequestInfo;
import com.quarinor.speaker.player.model.RemotePlayer;

import host.Host;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: a client binds player services, calls IPlayer and gets IPlayerCallback, every call through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class BoundPlayerJobTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Callbacks can arrive off the test thread, hence the copy-on-write list.
     */
    private final IPlayerCallback.Stub callback = new IPlayerCallback.Stub() {
        @Override
        public void onMediaState(int state, PlayPositionInfo info) {
            calls.add(state + (info == null ? "" : " " + info.getMusic_id()));
        }

        @Override
        public void onReqNewPage(int page) {
            calls.add("page " + page);
        }
    };

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void clientPlaysPagedListOnNetPlayerThenFollowsThePhoneOnBluetoothPlayer() throws Exception {
        Host.boot();
        IBinder[] bound = new IBinder[1];
        // bindService returns at once; the binder arrives in onServiceConnected and is waited for
        // for up to 2 s.
        Host.app().bindService(new Intent().setComponent(new ComponentName(Host.app(), Host.PKG + ".NetPlayerService")),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        bound[0] = service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        assertTrue(Host.waitFor(() -> bound[0] != null, 2_000));
        IPlayer net = IPlayer.Stub.asInterface(bound[0]);
        net.registerCallback(callback);
        // Mode 4 is rejected; mode 2 is accepted and read back.
        assertFalse(Host.outside(() -> net.setPlayMode(4)));   // out of range
        assertTrue(Host.outside(() -> net.setPlayMode(2)));
        assertEquals(2, net.getPlayMode());

        PlayRequestInfo paged = new Gson().fromJson("{\"index\":1,\"itemList\":[{\"itemId\":\"1001\",\"itemType\":1},"
                + "{\"itemId\":\"1002\",\"itemType\":1}]}", PlayRequestInfo.class);
        // Index 1 starts the second item: states 3 then 1 for 1002, then a request for page 2.
        assertTrue(Host.outside(() -> net.play(paged, true)));
        assertTrue(Host.waitFor(() -> calls.size() == 3, 5_000));
        assertEquals(Arrays.asList("3 1002", "1 1002", "page 2"), calls);
        assertEquals("The Quiet Hours", net.getCurrentSongName().getArtist());   // looked up on the music server
        PlayAllStates states = Host.outside(net::getPlayAllStates);
        // Expected: mode 2, state 1, index 1 and a list of two.
        assertEquals(Arrays.asList(2, 1, 1, 2), Arrays.asList(states.getPlayMode(), states.getPlayState(),
                states.getPlayIndex(), states.getPlayList().size()));
        assertTrue(Host.outside(net::pause));
        assertTrue(Host.waitFor(() -> calls.contains("2 1002"), 2_000));
        // After unregistering, pause's callback is the last one: stop adds nothing, and the count
        // stays 4 after 300 ms.
        net.unregisterCallback(callback);
        assertTrue(Host.outside(net::stop));
        Host.pass(300);
        assertEquals(4, calls.size());

        // the Bluetooth player service in its own process, while the speaker waits for a phone
        calls.clear();
        Host.send(64, 1, 1, null);
        IPlayer bluetooth = IPlayer.Stub.asInterface(Host.startProcess(Host.PKG + ".BluetoothPlayerService"));
        bluetooth.registerCallback(callback);
        // Before any phone connects, a list play returns false and both queries return null.
        assertFalse(Host.outside(() -> bluetooth.play(paged, true)));   // a phone's stream takes no list
        assertNull(bluetooth.getCurrentSongName());
        assertNull(Host.outside(bluetooth::getPlayAllStates));
        // The server is started and given 200 ms before the phone connects and plays; states 3
        // then 1 carry no music id, since the info is null.
        bluetooth.startServer();
        Host.pass(200);
        Host.bluetooth("connect");
        Host.bluetooth("play");
        assertTrue(Host.waitFor(() -> calls.size() == 2, 2_000));
        assertEquals(Arrays.asList("3", "1"), calls);
        assertTrue(bluetooth.isPlaying());
        assertTrue(Host.outside(bluetooth::pause));
        assertTrue(Host.outside(bluetooth::stop));   // it drops the phone
    }

    @Test
    public void remotePlayerCallsTheServiceNoMoreOnceDestroyed() throws Exception {
        Host.boot();
        // connectRemoteService runs inside Host.outside; once connected, setPlayMode reaches the
        // service and returns true.
        RemotePlayer net = new RemotePlayer(Host.app(), NetPlayerService.class);   // as EasyPlayer binds it
        Host.outside(() -> {
            net.connectRemoteService();
            return null;
        });
        assertTrue(Host.outside(() -> net.setPlayMode(2)));
        // After destroy the same call returns false.
        net.destroy();
        assertFalse(Host.outside(() -> net.setPlayMode(2)));   // unbound: the call stays here
    }
}
