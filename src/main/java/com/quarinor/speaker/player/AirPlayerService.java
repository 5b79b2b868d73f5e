/*
 * Bound service that, on creation, wraps an AirPortPlayer built from the application context in a
 * PlayerBinderWrapper, hands that wrapper's binder to each binding client, and destroys it when
 * the service is destroyed.
 */
package com.quarinor.speaker.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.model.AirPortPlayer;

public class AirPlayerService extends Service {
	private final static String TAG = AirPlayerService.class.getSimpleName();
	private PlayerBinderWrapper mPlayer;

	@Override
	public void onCreate() {
		Logger.i(TAG + " onCreate");
		mPlayer = new PlayerBinderWrapper(
				new AirPortPlayer(getApplicationContext()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.i(TAG + " onBind");
		// mPlayer is set only in onCreate, which the framework runs before any bind.
		return mPlayer.getBinder();
	}

	@Override
	public void onDestroy() {
		Logger.i(TAG + " onDestroy");
		mPlayer.destroy();
	}
}
