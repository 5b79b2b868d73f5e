package com.quarinor.speaker.player.airplay;

import android.os.Build;

import com.quarinor.speaker.player.logger.Logger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the AirPlay receiver is started and advertised with: the device's name, the hardware
 * address of its network interface (hex digits, wlan0's when there is one) and the RTSP port.
 */
public class ShairportConfiguration {

    private static final String TAG = ShairportConfiguration.class.getSimpleName();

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
        String found = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (ni.isLoopback() || mac == null || mac.length != 6) {
                    continue;
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : mac) {
                    hex.append(String.format("%02X", b));
                }
                if (found == null || "wlan0".equals(ni.getName())) {
                    found = hex.toString();
                }
            }
        } catch (SocketException e) {
            Logger.e(TAG + " readHardwareAddress failed: " + e);
        }
        return found != null ? found : "000000000000";
    }

    @Override
    public String toString() {
        return "ShairportConfiguration{hostname=" + hostname + ", hwAddr=" + hwAddr + ", port=" + port + "}";
    }
}
