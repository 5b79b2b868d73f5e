/*
 * Switches the Bluetooth and Wi-Fi radios on or off and reads the Wi-Fi MAC address as a device
 * id. The constructor registers a receiver that puts Bluetooth into connectable and discoverable
 * scan mode whenever a state broadcast reports STATE_ON. That receiver covers an adapter that
 * turnOnBluetooth has just asked to enable, while turnOnBluetooth itself sets the mode only when
 * the adapter is already on.
 */
package com.quarinor.speaker.player.system;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.quarinor.speaker.player.logger.Logger;

public class EasySetup {
    private final String TAG = "EasySetup";
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Reacts only to STATE_ON; turning on, turning off, off, and a broadcast without the extra
     * (read as ERROR) fall through the switch untouched.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                    break;
            }
        }
    };
    private Context mContext;

    public EasySetup(Context context) {
        mContext = context;
        // Null on hardware without Bluetooth; both Bluetooth turn methods test for that before any
        // adapter call.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mReceiver, filter);
    }

    public boolean turnOnBluetooth() {
        Logger.i(TAG, "turn on bluetooth");
        // Stays false when there is no adapter and also when Bluetooth is already enabled, so
        // false does not by itself mean failure.
        boolean ret = false;
        if (mBluetoothAdapter == null) {
            Logger.e(TAG, "system do not support bluetooth");
        } else {
            int state = mBluetoothAdapter.getState();
            if (state == BluetoothAdapter.STATE_ON && mBluetoothAdapter.getScanMode()
                    != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                // force discovery mode again
                mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            }

            if (!mBluetoothAdapter.isEnabled()) {
                // True means the enable request started, not that the adapter is on yet; the scan
                // mode then comes from the receiver once STATE_ON is broadcast.
                ret = mBluetoothAdapter.enable();
            }
        }
        return ret;
    }

    public boolean turnOffBluetooth() {
        Logger.i(TAG, "turn off bluetooth");
        boolean ret = false;
        if (mBluetoothAdapter == null) {
            Logger.e(TAG, "system do not support bluetooth");
        } else {
            // Reports success when the adapter is already off, unlike turnOnBluetooth's already-on
            // case.
            ret = true;
            if (mBluetoothAdapter.isEnabled()) {
                ret = mBluetoothAdapter.disable();
            }
        }
        return ret;
    }

    public void turnOnWifi() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }
    }

    public String getDeviceId() {
        String deviceId;
        // get mac address
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        deviceId = wifiInfo.getMacAddress();

        return deviceId;
    }

}
