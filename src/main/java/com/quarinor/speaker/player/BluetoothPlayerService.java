/*
 * Bound service for a BluetoothPlayer: onCreate wraps it in a PlayerBinderWrapper from the
 * application context, onBind returns that wrapper's binder, and onDestroy destroys the wrapper.
 */
package com.quarinor.speaker.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quarinor.speaker.player.model.BluetoothPlayer;

public class BluetoothPlayerService extends Service {
	private PlayerBinderWrapper mPlayer;

	@Override
	public void onCreate() {
		mPlayer = new PlayerBinderWrapper(new BluetoothPlayer(
				getApplicationContext()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mPlayer.getBinder();
	}

	@Override
	public void onDestroy() {
		mPlayer.destroy();
	}
}
