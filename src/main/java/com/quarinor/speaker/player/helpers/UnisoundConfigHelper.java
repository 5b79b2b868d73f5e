/*
 * Reads two keys from a properties-style file at a fixed path under external storage through
 * PropertiesHelper. When no storage is mounted, both methods return their defaults: false for the
 * environment flag and null for the address.
 */
package com.quarinor.speaker.player.helpers;

import android.os.Environment;

import com.quarinor.speaker.player.util.Utils;

/**
 * Reads Unisound config values from the config file on external storage
 */
public class UnisoundConfigHelper {
    private static final String KEY_VERSION_TYPE = "version_type";
    private static final String KEY_MUSIC_SERVER_ADDR = "music_server_addr";

    /**
     * Only the exact value "develop" gives true. "release", any other value, or a missing key all
     * leave the result false.
     */
    public static boolean getMhdMusicNetEnvironment() {
        boolean mhdTestNetIsOpen = false;
        if (Utils.hasSDCardMounted()) {
            String mhdConFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/unisound/config/config.mg";
            String mhdEnvironmentString = PropertiesHelper.readValue(mhdConFilePath, KEY_VERSION_TYPE);
            if ("develop".equals(mhdEnvironmentString)) {
                mhdTestNetIsOpen = true;
            } else if ("release".equals(mhdEnvironmentString)) {
                mhdTestNetIsOpen = false;
            }
        }
        return mhdTestNetIsOpen;

    }

    /**
     * Returns whatever PropertiesHelper reads, unchanged, or null when storage is not mounted.
     */
    public static String getMhdMusicAddr() {
        String mhdMusicAddr = null;
        if (Utils.hasSDCardMounted()) {
            String mhdConFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/unisound/config/config.mg";
            mhdMusicAddr = PropertiesHelper.readValue(mhdConFilePath, KEY_MUSIC_SERVER_ADDR);
        }
        return mhdMusicAddr;
    }
}
