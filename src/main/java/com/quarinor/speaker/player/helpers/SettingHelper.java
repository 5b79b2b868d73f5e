/*
 * Writes and reads one integer in the system-wide Settings.Global table under a fixed key, and
 * skips the table on API levels below 17, where Settings.Global is unavailable.
 */
package com.quarinor.speaker.player.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * System settings helper, SettingHelper.java
 */
public class SettingHelper {
    private static final String ECHO_SCENE_FOR_INTERRUPT = "echo_scene_for_interrupt";

    /**
     * On API levels below 17 the value is not stored anywhere.
     */
    public static void setDeviceState(Context context, int state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.Global.putInt(
                    context.getContentResolver(),
                    ECHO_SCENE_FOR_INTERRUPT,
                    state);
        }
    }

    /**
     * Returns 0 both when the key is unset and on older API levels, so 0 doubles as the "no state"
     * value.
     */
    public static int getDeviceState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(
                    context.getContentResolver(),
                    ECHO_SCENE_FOR_INTERRUPT, 0);
        } else {
            return 0;
        }
    }
}
