package com.quarinor.speaker.player.dlna.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.quarinor.speaker.player.helpers.SPHelper;
import com.quarinor.speaker.player.util.Utils;

import java.util.Locale;
import java.util.UUID;

public class DlnaUtils {
    private static final String SP_KEY_UUID = "DLNA_UUID";

    /** The name control points show for this renderer: the device's model name. */
    public static String getDevName(Context context) {
        String name = Build.MODEL;
        return TextUtils.isEmpty(name) ? "Speaker" : name;
    }

    /**
     * The renderer's 12-character id: the Wi-Fi MAC address without colons, or, where that can't
     * be read, a random one kept in preferences so that the renderer keeps its id.
     */
    public static String creat12BitUUID(Context context) {
        String mac = Utils.getMacAddr().replace(":", "").toLowerCase(Locale.US);
        if (mac.length() == 12) {
            return mac;
        }
        String uuid = SPHelper.getStringValue(context, SP_KEY_UUID);
        if (uuid.length() != 12) {
            uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            SPHelper.setStringValue(context, SP_KEY_UUID, uuid);
        }
        return uuid;
    }
}
