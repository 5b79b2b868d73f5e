package com.quarinor.speaker.player.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import host.Host;
import host.ShadowLedLight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the music light follows net music, the user's settings (what 4, arg1 64-67) and the song's item type. */
@RunWith(RobolectricTestRunner.class)
public class MusicLightJobTest {
    private static final String SONGS = "{\"index\":0,\"itemList\":[{\"itemId\":\"1001\",\"itemType\":%d},"
            + "{\"itemId\":\"1002\",\"itemType\":%<d}]}";

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** The LEDs' colour after a capture peaking at bin, once the light is (lit) or is not listening; -1: not. */
    private static int light(boolean lit, int bin) {
        int[] colour = {-1};
        Host.waitFor(() -> {
            try {
                colour[0] = Host.visualizer(bin, 100);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return (colour[0] != -1) == lit;
        }, 3_000);
        return colour[0];
    }

    @Test
    public void lightFollowsNetMusicAndUserSettingsAndGoesOffWithPause() throws Exception {
        Host.boot();
        Host.send(4, 15, 1, String.format(SONGS, 0));
        assertNotNull(Host.waitForMessage(m -> m.what == 33554432 && m.arg1 == 6
                && m.value.toString().contains("\"action\":\"play\",\"switcher\":\"on\""), 5_000));
        assertEquals(0xC80000, light(true, 2));             // a low band: red
        assertEquals(0x0000C8, Host.visualizer(40, 100));   // a high band: blue

        Host.send(4, 65, 50, null);                         // luma 50 %
        assertEquals(0x640000, Host.visualizer(2, 100));
        Host.send(4, 66, 0, null);                          // chroma 0: grey
        Host.send(4, 67, 1, null);                          // scaling mode "as played"
        Host.send(4, 64, 0, null);                          // the user turns the light off
        assertEquals(-1, Host.visualizer(2, 100));
        assertEquals(0, ShadowLedLight.getColor());
        Host.send(4, 64, 1, null);                          // on again while music plays
        Host.send(4, 64, 1, null);                          // repeated: no change, no report
        assertEquals(0x212121, Host.visualizer(2, 100));    // the gains were kept
        assertEquals(2, Host.messages().stream().filter(m -> m.what == 33554432 && m.arg1 == 6
                && m.value.toString().contains("\"action\":\"switch\"")).count());

        Host.send(4, 2, 2, null);                           // pause: LEDs off
        assertEquals(-1, light(false, 2));
        assertEquals(0, ShadowLedLight.getColor());
        Host.send(4, 3, 3, null);                           // start: lit again
        assertEquals(0x212121, light(true, 2));

        Host.send(4, 15, 4, String.format(SONGS, 2));       // a list whose items are not music
        assertEquals(-1, light(false, 2));
        assertNotNull(Host.waitForMessage(m -> m.what == 8 && m.arg1 == 9
                && m.value.toString().contains("\"itemType\":2"), 1_000));
    }
}
