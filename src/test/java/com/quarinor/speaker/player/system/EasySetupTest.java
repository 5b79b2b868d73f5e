/*
 * Drives EasySetup against Robolectric's Bluetooth and Wi-Fi shadows. The test turns the Bluetooth
 * adapter on and off and checks the return values. It checks that a STATE_ON broadcast leaves the
 * adapter discoverable, that Wi-Fi gets enabled, and that the device id is the Wi-Fi MAC address.
 */
package com.quarinor.speaker.player.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** J22: Bluetooth and Wi-Fi on/off, discoverable after Bluetooth comes on, device id. */
@RunWith(RobolectricTestRunner.class)
public class EasySetupTest {

    @Test
    public void turnsRadiosOnAndOffAndStaysDiscoverable() {
        // Both radios start off, and the Wi-Fi connection info carries the MAC address that
        // getDeviceId is expected to return.
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("ac:37:43:00:00:02");
        shadowOf(wifi).setConnectionInfo(info);
        EasySetup setup = new EasySetup(app);

        // From off, turnOnBluetooth returns true and the shadow adapter is enabled at once.
        assertTrue(setup.turnOnBluetooth());
        assertTrue(adapter.isEnabled());
        // the stack tells that the adapter is on: it is made discoverable
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The broadcast reaches its receiver only when the main looper runs, so the scan mode is
        // checked after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        // already on but no longer discoverable: turning on again restores it
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
        // When the adapter is already on, the call returns false but still sets the scan mode back
        // to connectable and discoverable.
        assertFalse(setup.turnOnBluetooth());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());

        assertTrue(setup.turnOffBluetooth());
        assertFalse(adapter.isEnabled());
        // Turning off an adapter that is already off still returns true.
        assertTrue(setup.turnOffBluetooth());
        setup.turnOnWifi();
        assertTrue(wifi.isWifiEnabled());
        assertEquals("ac:37:43:00:00:02", setup.getDeviceId());
    }
}
