package com.quarinor.speaker.player.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J3: the media player's prepared callback comes on another thread than the loading commands. */
@RunWith(RobolectricTestRunner.class)
public class MultiMediaPlayerTest {

    @Test
    public void thePreparedCallbackWaitsForALoadInProgress() throws Exception {
        MultiMediaPlayer player = new MultiMediaPlayer(RuntimeEnvironment.getApplication());
        MediaPlayer.OnPreparedListener prepared = ReflectionHelpers.getField(player, "mediaPlayerPrepared");
        Thread callback = new Thread(() -> prepared.onPrepared(null));
        synchronized (player) { // as setDataSource holds it until the preparing monitor is armed
            callback.start();
            callback.join(300);
            assertTrue("the callback waits for the load", callback.isAlive());
        }
        callback.join(5000);
        assertFalse(callback.isAlive());
    }
}
