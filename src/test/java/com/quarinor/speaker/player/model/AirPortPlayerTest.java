/*
 * Runs AirPortPlayer against a shadowed Shairport native layer. startServer starts the native
 * server on port 5000 and announces a _raop._tcp service named hardware address@hostname over
 * JmDNS. Native media events come back to registered listeners as numeric states. stopServer stops
 * the native side and removes the announced service.
 */
package com.quarinor.speaker.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarinor.speaker.player.interfaces.Player;
import com.quarinor.speaker.player.interfaces.PlayerListener;
import com.quarinor.speaker.player.swig.media_event_type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jmdns.impl.JmDNSImpl;

import host.ShadowShairportJNI;

/**
 * The shadow stands in for the native calls. The listed packages are instrumented so that the
 * shadow and event delivery apply to the swig and airplay classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowShairportJNI.class,
        instrumentedPackages = {"com.quarinor.speaker.player.swig", "com.quarinor.speaker.player.airplay"})
public class AirPortPlayerTest {

    @Test
    public void senderEventsReachListenerUntilStopServerStopsAndWithdraws() throws Exception {
        AirPortPlayer player = new AirPortPlayer(RuntimeEnvironment.getApplication());
        List<Integer> states = new ArrayList<>();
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
        assertTrue(ShadowShairportJNI.isRunning());
        assertEquals("5000", ShadowShairportJNI.getPort());
        // The JmDNS instance sits two private fields deep, inside the wrapper, so it is reached by
        // reflection.
        JmDNSImpl jmdns = (JmDNSImpl) field(field(player, "jmdnsWrapper"), "mJmdns");
        String name = ShadowShairportJNI.getHwAddr() + "@" + ShadowShairportJNI.getHostname();
        assertEquals(name, jmdns.getServices().values().iterator().next().getName());
        assertEquals("_raop._tcp.local.", jmdns.getServices().values().iterator().next().getType());

        ShadowShairportJNI.sendEvent(media_event_type.MEDIA_PREPARED);
        ShadowShairportJNI.sendEvent(media_event_type.MEDIA_STARTED);
        assertTrue(player.isPlaying());
        // Five events yield four states: prepared 3, started 1, paused 2, stopped 0. The buffering
        // update adds no state.
        ShadowShairportJNI.sendEvent(media_event_type.MEDIA_BUFFERING_UPDATE);
        ShadowShairportJNI.sendEvent(media_event_type.MEDIA_PAUSED);
        assertFalse(player.isPlaying());
        ShadowShairportJNI.sendEvent(media_event_type.MEDIA_STOPPED);
        assertEquals(Arrays.asList(3, 1, 2, 0), states);

        player.stopServer();
        assertFalse(ShadowShairportJNI.isRunning());
        // Stopping the server also withdraws the service, leaving JmDNS with none.
        assertTrue(jmdns.getServices().isEmpty());
    }

    // Reads a field declared on the object's own class; inherited fields are not found and throw
    // NoSuchFieldException.
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
