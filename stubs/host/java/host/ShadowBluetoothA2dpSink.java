/*
 * Stand-in for the speaker's A2DP sink service (the phone link), part of the host: Robolectric has
 * no Bluetooth stack, so this shadow of BluetoothA2dpSink keeps which phones are linked and, like the
 * ROM's sink, announces each link change and play state with the broadcasts the ROM sends
 * (android.bluetooth.a2dp.sink.profile.action.*). The host plays the phone with connect, play,
 * pause and disconnect; the app's disconnect(device) drops the link as the sink would.
 */
package host;

import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothA2dpSink.class)
public class ShadowBluetoothA2dpSink {
    public static final String ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.a2dp.sink.profile.action.CONNECTION_STATE_CHANGED";
    public static final String ACTION_PLAYING_STATE_CHANGED =
            "android.bluetooth.a2dp.sink.profile.action.PLAYING_STATE_CHANGED";
    /** The ROM's play states (its BluetoothA2dpSink.STATE_PLAYING / STATE_NOT_PLAYING). */
    public static final int STATE_PLAYING = BluetoothA2dpSink.STATE_PLAYING;
    public static final int STATE_NOT_PLAYING = BluetoothA2dpSink.STATE_NOT_PLAYING;

    private static final List<BluetoothDevice> sLinked = new CopyOnWriteArrayList<>();

    @Implementation
    protected void __constructor__(Context context, android.bluetooth.BluetoothAdapter adapter) {
    }

    @Implementation
    protected List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(sLinked);
    }

    @Implementation
    protected int getConnectionState(BluetoothDevice device) {
        return sLinked.contains(device) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        return drop(device);
    }

    @Resetter
    public static void reset() {
        sLinked.clear();
    }

    /** The phone links to the speaker. */
    public static void connect(BluetoothDevice phone) {
        if (!sLinked.contains(phone)) {
            sLinked.add(phone);
            send(ACTION_CONNECTION_STATE_CHANGED, phone, BluetoothProfile.STATE_CONNECTED,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** The phone starts (true) or stops (false) streaming. */
    public static void playing(BluetoothDevice phone, boolean playing) {
        send(ACTION_PLAYING_STATE_CHANGED, phone, playing ? STATE_PLAYING : STATE_NOT_PLAYING,
                playing ? STATE_NOT_PLAYING : STATE_PLAYING);
    }

    /** The phone drops the link; false when it was not linked. */
    public static boolean drop(BluetoothDevice phone) {
        if (!sLinked.remove(phone)) {
            return false;
        }
        send(ACTION_CONNECTION_STATE_CHANGED, phone, BluetoothProfile.STATE_DISCONNECTED,
                BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    private static void send(String action, BluetoothDevice device, int state, int previous) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        intent.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
