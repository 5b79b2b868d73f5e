/*
 * Caches the last LED mask and colour sent to the native library, so setColor calls set_color only
 * when either value changes.
 */
package com.quarinor.speaker.player.light;

public class LedLight {

    private static int mColor = 0;
    private static long mLedMask = 0;

    static {
        System.loadLibrary("ledLight-jni");
    }

    public static void setColor(long ledMask, int color) {
        if (mColor != color || mLedMask != ledMask) {
            set_color(ledMask, color);
            mColor = color;
            mLedMask = ledMask;
        }
    }

    public static native void set_color(long ledMask, int color);
}
