/*
 * Broadcast receiver with two jobs: on boot completed it starts EchoService, and on a Bluetooth
 * pairing request of the passkey-confirmation kind it accepts the pairing automatically and logs
 * the key. onReceive stores the context in a field that both private handlers read, so they are
 * meant to run only from inside onReceive.
 */
package com.quarinor.speaker.player;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarinor.speaker.player.logger.Logger;

import java.util.Locale;

/**
 * EchoService启动和蓝牙配对广播接收器
 */
public class EchoReceiver extends BroadcastReceiver {
    private final String TAG = "EchoReceiver";
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        // Any other action is ignored.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            processBootCompleted();
        } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            processBluetoothPairing(intent);
        }
    }

    /**
     * 处理开机启动广播事件，启动EchoService
     */
    private void processBootCompleted() {
        Intent echoService = new Intent(mContext, EchoService.class);
        mContext.startService(echoService);
    }

    /**
     * 处理蓝牙配对广播事件，确认数字比对配对请求
     *
     * @param intent
     *            广播
     */
    private void processBluetoothPairing(Intent intent) {
        BluetoothDevice mBluetoothDevice = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                BluetoothDevice.ERROR);
        Logger.i("EchoReceiver pairing device: " + mBluetoothDevice.toString());
        // Other variants, and a missing variant that falls back to ERROR, are only logged and get
        // no answer here.
        if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
            int keyInt = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY,
                    BluetoothDevice.ERROR);
            // The key is zero-padded to six digits, e.g. 1234 becomes "001234"; keyStr is used
            // only for the log line.
            String keyStr = String.format(Locale.US, "%06d", keyInt);
            mBluetoothDevice.setPairingConfirmation(true);
            Logger.i("EchoReceiver pairing key: " + keyStr);
        }
    }
}
