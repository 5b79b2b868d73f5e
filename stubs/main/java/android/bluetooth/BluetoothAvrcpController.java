/*
 * Compile-time stand-in for the speaker ROM's BluetoothAvrcpController, which adds
 * sendPassThroughCmd. At run time Robolectric loads the SDK's own class.
 */
package android.bluetooth;

public abstract class BluetoothAvrcpController implements BluetoothProfile {

    public abstract void sendPassThroughCmd(BluetoothDevice device, int keyCode, int keyState);
}
