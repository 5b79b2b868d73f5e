/*
 * BluetoothPlayer's AVRCP key sends are captured by a shadow. The test then stops a player forced
 * into the connected state and expects exactly one key code, 70. The model package is instrumented
 * so that the shadow replaces BluetoothPlayer's own sendCommand.
 */
package com.quarinor.speaker.player.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.SysPrivateManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** The AVRCP keys BluetoothPlayer sends: SDK 35's AVRCP controller takes none, so they are caught here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPlayerTest.Keys.class, instrumentedPackages = "com.quarinor.speaker.player.model")
public class BluetoothPlayerTest {

    @Implements(BluetoothPlayer.class)
    public static class Keys {
        /**
         * Static and never cleared, so it collects keys from every BluetoothPlayer in this class's
         * run.
         */
        static final List<Integer> sent = new ArrayList<>();

        @Implementation
        protected void sendCommand(int keyCode) {
            sent.add(keyCode);
        }
    }

    @Test
    public void stopPausesTheConnectedPhoneBeforeItDropsIt() {
        // BluetoothPlayer looks up this private system service, so a stub is registered before the
        // player is built.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("FXSystemPrivate", new SysPrivateManager(0));
        // Profile 11 is given a null proxy, so no profile connection completes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(11, null); // no profile answers
        BluetoothPlayer player = new BluetoothPlayer(RuntimeEnvironment.getApplication());
        // The connected state is set directly, since no real device can connect here.
        ReflectionHelpers.setField(player, "mConnectState", 2); // DEVICE_CONNECTED
        player.stop();
        assertEquals(List.of(70), Keys.sent);
    }
}
