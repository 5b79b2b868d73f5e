/*
 * Android bound service that, on creation, wraps a new NetPlayer4 built on the application context
 * in a PlayerBinderWrapper. It returns that wrapper's binder to binding clients and destroys the
 * wrapper when the service ends.
 */
package com.quarinor.speaker.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.model.NetPlayer4;

public class NetPlayerService extends Service {
    private static final String TAG = NetPlayerService.class.getSimpleName();

    private PlayerBinderWrapper mPlayer;

    @Override
    public void onCreate() {
        Logger.i(TAG + " onCreate this: " + this);
        mPlayer = new PlayerBinderWrapper(new NetPlayer4(getApplicationContext()));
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
