/*
 * Stores and reads string, long and int values in one named preference file, fetched through
 * PreferenceUtil on every call using the fixed name in SP_NAME. Each setter opens an editor,
 * writes one key and commits at once, and each getter returns a fixed default when the key is
 * absent.
 */
package com.quarinor.speaker.player.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarinor.speaker.player.util.multipreference.PreferenceUtil;

/**
 * SharedPreferences helper
 */
public class SPHelper {
    /**
     * Every method reads and writes this single file, so values saved under any other name are
     * never seen here.
     */
    private static final String SP_NAME = "com.quarinor.speaker.player";

    public static void setStringValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceUtil.getSharedPreference(context, SP_NAME).edit();
        editor.putString(key, value);
        // commit() writes on the calling thread, and its boolean result is dropped, so a failed
        // write is not reported to the caller.
        editor.commit();
    }

    public static String getStringValue(Context context, String key) {
        // A missing key yields an empty string rather than null, so callers cannot tell an unset
        // key from one stored as "".
        return PreferenceUtil.getSharedPreference(context, SP_NAME).getString(key, "");
    }

    public static void setLongValue(Context context, String key, long value) {
        SharedPreferences.Editor editor = PreferenceUtil.getSharedPreference(context, SP_NAME).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLongValue(Context context, String key) {
        // An absent key gives 0, and under the SharedPreferences contract a key stored with
        // another type throws ClassCastException.
        return PreferenceUtil.getSharedPreference(context, SP_NAME).getLong(key, 0);
    }

    public static void setIntValue(Context context, String key, int value) {
        SharedPreferences.Editor editor = PreferenceUtil.getSharedPreference(context, SP_NAME).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getIntValue(Context context, String key) {
        return PreferenceUtil.getSharedPreference(context, SP_NAME).getInt(key, 0);
    }

    /**
     * Lets the caller choose the fallback instead of 0; for example, getIntValue(ctx, "k", -1)
     * returns -1 when "k" was never set.
     */
    public static int getIntValue(Context context, String key, int defaultValue) {
        SharedPreferences sharedPreference = PreferenceUtil.getSharedPreference(context, SP_NAME);
        return sharedPreference.getInt(key, defaultValue);
    }
}
