/*
 * Bound service for a DlnaPlayer2: onCreate wraps it in a PlayerBinderWrapper from the application
 * context, onBind returns that wrapper's binder, and onDestroy destroys it. Each of these
 * lifecycle steps is logged with the class's simple name as tag.
 */
package com.quarinor.speaker.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.model.DlnaPlayer2;

public class DlnaPlayerService extends Service {
	private final static String TAG = DlnaPlayerService.class.getSimpleName();
	private PlayerBinderWrapper mPlayer;

	@Override
	public void onCreate() {
		Logger.i(TAG + " onCreate");
		mPlayer = new PlayerBinderWrapper(
				new DlnaPlayer2(getApplicationContext()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.i(TAG + " onBind");
		return mPlayer.getBinder();
	}

	@Override
	public void onDestroy() {
		Logger.i(TAG + " onDestroy");
		mPlayer.destroy();
	}
}
