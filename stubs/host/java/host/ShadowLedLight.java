/*
 * Stand-in for the LED driver (native library ledLight-jni behind light/LedLight): skips the
 * library load and keeps the LED mask and colour last set, for the host and tests to read.
 */
package host;

import com.quarinor.speaker.player.light.LedLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LedLight.class)
public class ShadowLedLight {
    private static volatile long sLedMask;
    private static volatile int sColor;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void set_color(long ledMask, int color) {
        sLedMask = ledMask;
        sColor = color;
    }

    /** The colour last set, 0xRRGGBB; 0 = off. */
    public static int getColor() {
        return sColor;
    }

    public static long getLedMask() {
        return sLedMask;
    }
}
