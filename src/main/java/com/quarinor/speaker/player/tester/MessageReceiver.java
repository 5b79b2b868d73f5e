/*
 * Receives messages from the "msgcenter" dispatch service and turns player command replies into
 * calls on an IPlayerResponseListener. The service calls MsgReceiver.notifyMsg, which copies the
 * arguments into an android.os.Message and posts it to a Handler bound to the constructing
 * thread's looper, so decoding and listener calls run on that thread. The handler logs every
 * message and forwards only category 8 to handlePlayMessage; stop unregisters from the service.
 */
package com.quarinor.speaker.player.tester;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.util.Log;

import com.quarinor.speaker.player.util.Constant;

public class MessageReceiver {
    private static final String TAG = MessageReceiver.class.getSimpleName();
    private MessageHandler mMessageHandler;
    private MessageDispatchManager mDispatchManager;
    private IPlayerResponseListener mPlayerResponseListener;
    private Context mContext;

    public MessageReceiver(Context context) {
        mContext = context;
        // Looper.myLooper() is null on a thread without a looper, so construct this on one such as
        // the main thread.
        mMessageHandler = new MessageHandler(Looper.myLooper());
        mDispatchManager = (MessageDispatchManager) context.getSystemService("msgcenter");

        // 8 is the category the handler routes to handlePlayMessage; mMsgReceiver is already set
        // here because field initializers run before the constructor body.
        mDispatchManager.registerMessageReceiver(mMsgReceiver, 8);
    }

    public void stop() {
        mDispatchManager.unregisterMessageReceiver(mMsgReceiver);
    }

    public void setPlayerResponseListener(IPlayerResponseListener listener) {
        mPlayerResponseListener = listener;
    }

    private void handlePlayMessage(Message msg) {
        switch (msg.arg1) {
            case Constant.CMD_PLAY:
            case Constant.CMD_PAUSE:
            case Constant.CMD_START:
            case Constant.CMD_STOP:
            case Constant.CMD_PLAY_PRE:
            case Constant.CMD_PLAY_NEXT:
            case Constant.CMD_PLAY_MODE:
            case Constant.CMD_STOP_FADEOUT:
            case Constant.CMD_PLAY_INDEX:
            case Constant.CMD_START_FADEIN:
            case Constant.CMD_PLAY_LIST_INDEX:
                // Replies without a payload report false.
                boolean value = false;
                if (msg.obj != null) {
                    ParcelableUtil obj = (ParcelableUtil) msg.obj;
                    // The payload must hold a non-null Boolean, or the cast throws.
                    value = (boolean) obj.getValue();
                }

                // Replies arriving while no listener is set are dropped.
                if (mPlayerResponseListener != null) {
                    mPlayerResponseListener.onResponse(msg.arg1, value);
                }
                break;
            case Constant.CMD_GET_SONG_NAME:
            case Constant.CMD_GET_PLAY_MODE:
            case Constant.CMD_GET_PLAY_STATES:
                if (msg.obj != null) {
                    ParcelableUtil obj = (ParcelableUtil) msg.obj;
                    String jsonValue = (String) obj.getValue();

                    // Any payload on a query reply is reported as true; a reply with no payload
                    // produces no callback.
                    if (mPlayerResponseListener != null) {
                        mPlayerResponseListener.onResponse(msg.arg1, true);
                    }

                }
                break;
            default:
                Log.i(TAG, " Tester receive cann't process msg command: " + msg.arg1);
                break;
        }
    }


    private MsgReceiver mMsgReceiver = new MsgReceiver();

    private class MsgReceiver implements MessageDispatchManager.MessageReceiver {

        @Override
        public void notifyMsg(int category, int command, int arg0, Object obj) {
            Message msg = Message.obtain();
            msg.what = category;
            msg.arg1 = command;
            // arg0 travels as arg2; the handler keys on what for the category, and
            // handlePlayMessage keys on arg1 for the command.
            msg.arg2 = arg0;
            msg.obj = obj;

            mMessageHandler.sendMessage(msg);
        }
    }

    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, " receive msg: " + msg.toString());
            if (msg.obj != null) {
                ParcelableUtil obj = (ParcelableUtil) msg.obj;
                Log.i(TAG, " receive msg obj: " + obj.getValue());
            }
            switch (msg.what) {
                case 8:
                    handlePlayMessage(msg);
                    break;
                default:
                    break;
            }
        }
    }
}
