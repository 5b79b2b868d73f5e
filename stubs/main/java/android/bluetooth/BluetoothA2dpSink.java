/*
 * Compile-time stand-in for the speaker ROM's BluetoothA2dpSink, which adds the playing states 10
 * and 11. At run time Robolectric loads the SDK's own class; only the constants are inlined.
 */
package android.bluetooth;

public abstract class BluetoothA2dpSink implements BluetoothProfile {

    public static final int STATE_PLAYING = 10;
    public static final int STATE_NOT_PLAYING = 11;

    public abstract boolean disconnect(BluetoothDevice device);
}
