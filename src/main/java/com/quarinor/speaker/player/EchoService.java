/*
 * Main started service, launched at boot by EchoReceiver, that owns the EasyPlayer singleton and a
 * MsgHandler built around it. It returns no binder, so clients can only start it. onCreate logs
 * the app version and queues player init then handler init on the EchoExecutor thread. onDestroy
 * stops the handler, destroys the player and shuts that executor down.
 */
package com.quarinor.speaker.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.model.EasyPlayer;
import com.quarinor.speaker.player.util.Utils;

/**
 * 主服务
 */
public class EchoService extends Service {
    private final String TAG = "EchoService";
    private EasyPlayer mEasyPlayer;
    private MsgHandler mMsgHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i("APP Version: " + Utils.getVersion(getApplicationContext()));
        mEasyPlayer = EasyPlayer.getInstance(getApplicationContext());
        mMsgHandler = new MsgHandler(getApplicationContext(), mEasyPlayer);
        // 在后台线程中初始化播放器和消息处理
        EchoExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mEasyPlayer.init();
                mMsgHandler.init();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMsgHandler.stop();
        mEasyPlayer.destroy();
        EchoExecutor.getInstance().shutdown();
    }
}
