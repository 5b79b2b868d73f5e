package com.quarinor.speaker.player.util.multipreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences shared by the app's processes (the player services run in processes of their
 * own), so each read sees what another process committed.
 */
public class PreferenceUtil {

    @SuppressWarnings("deprecation")
    public static SharedPreferences getSharedPreference(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }
}
