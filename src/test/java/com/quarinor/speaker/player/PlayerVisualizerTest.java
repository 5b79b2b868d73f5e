/*
 * Tests the music light from the helper down to the LED colour. A MessageDispatchManager is
 * registered as the "msgcenter" system service, so messages the helper sends reach this test and
 * messages the test sends reach the helper. Setup turns the user light setting on, clears the
 * helper singleton and takes the helper's PlayerVisualizer. Each test then feeds FFT captures
 * through the shadow Visualizer and reads the last colour ShadowLedLight received; reports the
 * helper sends with arg1 6 are kept as strings.
 */
package com.quarinor.speaker.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.audiofx.Visualizer;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;

import com.quarinor.speaker.player.helpers.PlayerVisualizerHelper;

import host.ShadowLedLight;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/** The music light: PlayerVisualizerHelper -> PlayerVisualizer -> Visualizer -> LedLight. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedLight.class)
public class PlayerVisualizerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MessageDispatchManager msgCenter = new MessageDispatchManager();
    /**
     * Holds the value of each ParcelableUtil payload sent with arg1 6 to the receiver registered
     * under 33554432, in arrival order.
     */
    private final List<String> reports = new ArrayList<>();
    private PlayerVisualizerHelper helper;
    private PlayerVisualizer visualizer;

    @Before
    public void setUp() {
        shadowOf(app).setSystemService("msgcenter", msgCenter);
        msgCenter.registerMessageReceiver((what, arg1, arg2, obj) -> {
            if (arg1 == 6) {
                reports.add(String.valueOf(((ParcelableUtil) obj).getValue()));
            }
        }, 33554432);
        // The setting is stored before the helper is built; the light-off test reads it back
        // through another new PlayerVisualizer, so it outlives a single instance.
        new PlayerVisualizer(0, app).setUserLightEnable(true);
        // Clearing the static singleton makes obtain build a fresh helper for this test, tied to
        // this test's msgCenter, instead of handing back one from an earlier test.
        ReflectionHelpers.setStaticField(PlayerVisualizerHelper.class, "mPVHelper", null);
        helper = PlayerVisualizerHelper.obtain(app);
        visualizer = ReflectionHelpers.getField(helper, "mPlayerVisualizer");
    }

    /** Makes the listening Visualizer capture an FFT whose only peak is bin 'bin' (real part 100). */
    private void capture(int bin) {
        // Read on every call, because the listening Visualizer can change; once the light is
        // switched off the field is null.
        Visualizer listening = ReflectionHelpers.getField(visualizer, "mVisualizer");
        ShadowVisualizer shadow = shadowOf(listening);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // In the Visualizer FFT layout, index 2k is the real part of bin k, so bin 2
                // writes fft[4] and bin 40 writes fft[80].
                fft[2 * bin] = 100;
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
    }

    @Test
    public void colourFollowsCapturedBandsWhilePlayingAndStopTurnsLedsOff() {
        helper.enable();
        // A bin-2 peak is expected as pure red with its top byte 0xC8 (200); a bin-40 peak gives
        // the same value in the blue byte.
        capture(2);
        assertEquals(0xC80000, ShadowLedLight.getColor());
        capture(40);
        assertEquals(0x0000C8, ShadowLedLight.getColor());

        helper.disable();
        assertEquals(0, ShadowLedLight.getColor());
    }

    @Test
    public void lumaAndChromaMessagesScaleTheColour() {
        helper.enable();
        // After a message with arg1 66 the same bin-2 peak is expected as grey, all three bytes
        // 0x42; after arg1 65 it is expected as black.
        msgCenter.sendMessage(4, 66, 0, null);
        capture(2);
        assertEquals(0x424242, ShadowLedLight.getColor());
        msgCenter.sendMessage(4, 65, 0, null);
        capture(2);
        assertEquals(0, ShadowLedLight.getColor());
        helper.disable();
    }

    @Test
    public void lightOffMessageTurnsLedsOffReportsAndIsKept() {
        helper.enable();
        capture(2);
        // Expected after arg1 64: LEDs off, exactly one report containing switcher off, the
        // setting saved as false, and a later enable that creates no Visualizer.
        msgCenter.sendMessage(4, 64, 0, null);

        assertEquals(0, ShadowLedLight.getColor());
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).contains("\"switcher\":\"off\""));
        assertFalse(new PlayerVisualizer(0, app).getUserLightEnable());
        helper.enable();
        assertNull(ReflectionHelpers.getField(visualizer, "mVisualizer"));
    }
}
