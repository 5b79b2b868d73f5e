package com.quarinor.speaker.player.airplay;

import android.os.Build;

import com.quarinor.speaker.player.util.Utils;

import java.util.Locale;

/**
 * What the AirPlay receiver is started and advertised with: the device's name, the hardware
 * address of wlan0 (hex digits, zeros when it cannot be read) and the RTSP port.
 */
public class ShairportConfiguration {

    private final String hostname = Build.MODEL;
    private final String hwAddr = readHardwareAddress();
    private final int port = 5000;

    public String getHostname() {
        return hostname;
    }

    public String getHwAddr() {
        return hwAddr;
    }

    public int getPort() {
        return port;
    }

    private static String readHardwareAddress() {
        String mac = Utils.getMacAddr().replace(":", "").toUpperCase(Locale.US);
        return mac.length() == 12 ? mac : "000000000000";
    }

    @Override
    public String toString() {
        return "ShairportConfiguration{hostname=" + hostname + ", hwAddr=" + hwAddr + ", port=" + port + "}";
    }
}
