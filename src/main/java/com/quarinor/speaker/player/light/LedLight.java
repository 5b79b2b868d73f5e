package com.quarinor.speaker.player.light;

public class LedLight {

    private static int mColor = 0;
    private static long mLedMask = 0;

    static {
        System.loadLibrary("ledLight-jni");
    }

    public static void setColor(long ledMask, int color1) {
        if (mColor != color1 || mLedMask != ledMask) {
            set_color(ledMask, color1);
            mColor = color1;
            mLedMask = ledMask;
        }
    }

    public static native void set_color(long ledMask, int color1);
}
