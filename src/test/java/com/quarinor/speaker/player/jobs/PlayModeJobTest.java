package com.quarinor.speaker.player.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the play mode is set and read through the message center and outlives the player's process. */
@RunWith(RobolectricTestRunner.class)
public class PlayModeJobTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void playModeIsSetReadAndKeptAcrossARestart() throws Exception {
        Host.boot();
        assertEquals("{\"playMode\":2}", send(13, null));
        assertEquals(true, send(7, 3));
        assertEquals("{\"playMode\":3}", send(13, null));
        // a mode out of range is refused and the mode stays
        assertEquals(false, send(7, 4));
        assertEquals("{\"playMode\":3}", send(13, null));

        // the device starts again: new processes, a new NetPlayer reading the preferences
        Host.shutdown();
        Host.boot();
        assertEquals("{\"playMode\":3}", send(13, null));
    }

    private static Object send(int command, Object value) {
        return Host.command(4, command, value);
    }
}
