package com.quarinor.speaker.player.dlna.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class CommonUtil {
    private static final CommonLog log = LogFactory.createLog();

    /**
     * Wi-Fi drops multicast packets unless a multicast lock is held; the renderer's discovery
     * (SSDP) needs them. Returns the acquired lock, or null when there is no Wi-Fi service.
     */
    public static WifiManager.MulticastLock openWifiBrocast(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            log.e("openWifiBrocast: no wifi service");
            return null;
        }
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock("dlna-renderer");
        lock.acquire();
        return lock;
    }
}
