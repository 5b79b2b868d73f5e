/*
 * Bridges a system message center and an EasyPlayer, turning incoming commands into player calls
 * and replies. MsgReceiver gets each callback, copies its four values into an Android Message and
 * posts it to MessageHandler. MessageHandler wraps them in a RequestMessage and hands dispatch to
 * EchoExecutor. Dispatch picks a branch by request type (play, Bluetooth or MQTT), then by request
 * method. Most branches call the player and reply through the same MessageDispatchManager, echoing
 * the request's method and cseq. Callers must construct the object, call init to start receiving,
 * and call stop to unregister.
 */
package com.quarinor.speaker.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarinor.speaker.player.helpers.MessageHelper;
import com.quarinor.speaker.player.helpers.SettingHelper;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.model.EasyPlayer;
import com.quarinor.speaker.player.model.PlayAllStates;
import com.quarinor.speaker.player.model.PlayPositionInfo;
import com.quarinor.speaker.player.model.PlayRequestInfo;
import com.quarinor.speaker.player.model.PlaySong;
import com.quarinor.speaker.player.model.PlayStatusTracker;
import com.quarinor.speaker.player.model.RequestMessage;
import com.quarinor.speaker.player.util.Constant;
import com.quarinor.speaker.player.util.Utils;

import org.json.JSONObject;

public class MsgHandler {
    private static final String TAG = MsgHandler.class.getSimpleName();

    private Context mContext;
    private EasyPlayer mEasyPlayer;

    /**
     * Created in the constructor with Handler's no-argument form, so it is bound to the Looper of
     * the thread that builds this object. That thread must already have a Looper, and
     * handleMessage runs on it.
     */
    private MessageHandler mMessageHandler;
    /**
     * Null until init fetches it, so stop must not be called before init; every reply path also
     * goes through it.
     */
    private MessageDispatchManager mDispatchManager;
    private MsgReceiver mMsgReceiver = new MsgReceiver();

    /**
     * Only stores the collaborators and creates the handler; nothing is registered with the
     * message center until init runs.
     */
    public MsgHandler(Context context, EasyPlayer player) {
        mEasyPlayer = player;
        mContext = context;

        mMessageHandler = new MessageHandler();
    }

    public void init() {
        // Looks the dispatch manager up by the "msgcenter" service name, then registers
        // mMsgReceiver so its notifyMsg starts receiving callbacks.
        mDispatchManager = (MessageDispatchManager) mContext.getSystemService("msgcenter");
        mDispatchManager.registerMessageReceiver(mMsgReceiver, 2097220);
    }

    /**
     * Unregisters the same receiver object that init registered; after this no further callbacks
     * reach the handler.
     */
    public void stop() {
        mDispatchManager.unregisterMessageReceiver(mMsgReceiver);
    }

    /**
     * Only CMD_MQTT_NOTIFY is acted on; its content is a ParcelableUtil wrapping a JSON string. No
     * MQTT path sends a reply.
     */
    private void handleMqttMessage(RequestMessage msg) {
        switch (msg.getRequestMethod()) {
            case Constant.CMD_MQTT_NOTIFY:
                if (msg.getRequestContent() == null) {
                    Logger.e(TAG + "CMD_MQTT_NOTIFY msg.obj is null");
                    break;
                }

                ParcelableUtil param = (ParcelableUtil)msg.getRequestContent();
                HandleMqttNotify((String)param.getValue());
                break;
            default:
                Logger.i(TAG + " receive MQTT cann't process msg org1: " + msg.getRequestMethod());
                break;
        }
    }

    /**
     * Parses the notification as a JSON object and acts on its "topic". A status-request topic
     * reports the current play position, a report-config topic sets the position report interval
     * from body.interval, and any other topic is ignored. Example: {"topic": <config topic>,
     * "body": {"interval": 5}} calls setMusicPositionReportInterval(5). A parse error, a
     * non-object root or a missing "topic" or "interval" field throws inside the try and is only
     * logged.
     */
    private void HandleMqttNotify(String notify) {
        try {
            JsonElement jsonElement = new JsonParser().parse(notify);
            JsonObject root = jsonElement.getAsJsonObject();
            String topic = root.get("topic").getAsString();

            if (TextUtils.isEmpty(topic)) {
                return;
            }

            if (Utils.musicStatusRequestTopic().equals(topic)) {
                // When the player returns null, no position report is sent.
                PlayPositionInfo playPositionInfo = mEasyPlayer.getPlayPosition();

                if (null != playPositionInfo) {
                    MessageHelper.reportPlayingPosition(mContext, playPositionInfo);
                }
            } else if (Utils.musicReportConfigTopic().equals(topic)) {
                int interval = root.get("body").getAsJsonObject().get("interval").getAsInt();
                mEasyPlayer.setMusicPositionReportInterval(interval);
            }

        } catch (Exception e) {
            Logger.e(TAG + " HandleMqttNotify parse json error: " + e.getMessage());
        }

    }

    /**
     * Replies with a JSON array holding the current song serialized by Gson, or the empty array
     * "[]" when there is no current song.
     */
    private void handleGetSongName(RequestMessage msg) {
        try {
            JsonArray jsonArray = new JsonArray();
            PlaySong song = mEasyPlayer.getCurrentSong();
            if (song != null) {
                JsonElement jsonElement = new Gson().toJsonTree(song);
                jsonArray.add(jsonElement);
            }

            String resultString = jsonArray.toString();
            ParcelableUtil result = ParcelableUtil.obtain(resultString);
            Logger.i(TAG + " response result: " + resultString);
            mDispatchManager.sendMessage(8, msg.getRequestMethod(), msg.getRequestCseq(), result);
        } catch (Exception e) {
            Logger.e(TAG + " handleGetSongName construct json error: " + e.getMessage());
        }
    }

    /**
     * Replies with a one-field object {"playMode": <value>}, built from whatever getPlayMode
     * returns.
     */
    private void handleGetPlayMode(RequestMessage msg) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("playMode", mEasyPlayer.getPlayMode());
            String resultString = jsonObject.toString();
            ParcelableUtil result = ParcelableUtil.obtain(resultString);
            Logger.i(TAG + " response result: " + resultString);
            mDispatchManager.sendMessage(8, msg.getRequestMethod(), msg.getRequestCseq(), result);
        } catch (Exception e) {
            Logger.e(TAG + " handleGetPlayMode construct json error: " + e.getMessage());
        }
    }

    private void handleGetPlayAllStates(RequestMessage msg) {
        try {
            // Starts as an empty object so that a null state still produces the reply "{}";
            // otherwise Gson serializes the PlayAllStates fields.
            JsonElement jsonElementRoot = new JsonObject();
            PlayAllStates playAllStates = mEasyPlayer.getPlayAllStates();

            if (playAllStates != null) {
                jsonElementRoot = new Gson().toJsonTree(playAllStates);
            }

            String resultString = jsonElementRoot.toString();
            ParcelableUtil result = ParcelableUtil.obtain(resultString);
            Logger.i(TAG + " handleGetPlayAllStates response result: " + resultString);
            mDispatchManager.sendMessage(8, msg.getRequestMethod(), msg.getRequestCseq(), result);
        } catch (Exception e) {
            Logger.e(TAG + " handleGetPlayAllStates construct json error: " + e.getMessage());
        }
    }


    /**
     * Returns the boolean that handlePlayMessage sends back. It is false when the request has no
     * content, when the JSON does not parse, or for a method not listed here. CMD_PLAY and
     * CMD_PLAY_LIST_INDEX carry PlayRequestInfo JSON, while CMD_PLAY_INDEX carries only an Integer
     * that is passed to playIndex.
     */
    private boolean handlePlayRequest(RequestMessage msg) {
        boolean resultBoolean = false;

        if (msg.getRequestContent() == null) {
            Logger.e(TAG + " CMD_PLAY msg.obj is null");
            return resultBoolean;
        }

        switch (msg.getRequestMethod()) {
            case Constant.CMD_PLAY:
            case Constant.CMD_PLAY_LIST_INDEX:
                ParcelableUtil param = (ParcelableUtil)msg.getRequestContent();
                PlayRequestInfo playRequestInfo = parsePlayRequetJson((String)param.getValue());
                if (playRequestInfo != null) {
                    // startSelf stays true for CMD_PLAY_LIST_INDEX, which keeps the index from its
                    // JSON; CMD_PLAY overrides both values. For example, a CMD_PLAY request whose
                    // JSON says index 3 is played from index 0 with startSelf false.
                    boolean startSelf = true;

                    // a whole list starts from its first entry
                    if (msg.getRequestMethod() == Constant.CMD_PLAY) {
                        startSelf = false;
                        playRequestInfo.setIndex(0);
                    }

                    resultBoolean = mEasyPlayer.play(playRequestInfo, startSelf);
                }
                break;
            case Constant.CMD_PLAY_INDEX:
                param = (ParcelableUtil)msg.getRequestContent();
                Integer index = (Integer)param.getValue();

                resultBoolean = mEasyPlayer.playIndex(index, true);
                break;
            default:
                break;
        }

        return resultBoolean;
    }

    /**
     * Parses the same PlayRequestInfo JSON as a play request and passes it to ackNewPage. No reply
     * is sent, because handlePlayMessage returns before its common reply for this method.
     */
    private void handleNewPageRequest(RequestMessage msg) {
        if (msg.getRequestContent() == null) {
            Logger.e(TAG + " handleNewPageRequest is null");
            return;
        }

        ParcelableUtil param = (ParcelableUtil)msg.getRequestContent();
        PlayRequestInfo playRequestInfo = parsePlayRequetJson((String)param.getValue());
        if (playRequestInfo != null) {
            mEasyPlayer.ackNewPage(playRequestInfo);
        }
    }

    /**
     * Returns null instead of throwing when the text is malformed, so callers need only a null
     * check.
     */
    private PlayRequestInfo parsePlayRequetJson(String songJson) {
        PlayRequestInfo playRequestInfo = null;

        try {
            playRequestInfo = new Gson().fromJson(songJson, PlayRequestInfo.class);
        } catch (Exception e) {
            Logger.e(TAG + " parsePlayRequetJson parse json error: " + e.getMessage());
        }

        return playRequestInfo;
    }

    /**
     * Replies with {"playerState": s, "playerSort": n}, where s is the play state run through
     * PlayStatusTracker.statusConvert. If getPlayAllStates returns null, the call on it throws
     * inside the try, so only the error is logged and no reply is sent.
     */
    private void handleAudioBandGetStatus(RequestMessage msg) {
        try {
            PlayAllStates playAllStates = mEasyPlayer.getPlayAllStates();
            int playerState = PlayStatusTracker.statusConvert(playAllStates.getPlayState());
            int playerSort = mEasyPlayer.getPlayerSort();
            Logger.d(TAG + "playerState : " + playerState);
            Logger.d(TAG + "playerSort : " + playerSort);
            JSONObject obj = new JSONObject();
            obj.put("playerState", playerState);
            obj.put("playerSort", playerSort);
            String stateString = obj.toString();
            Logger.d(TAG + " AudioBandGetStatus: " + stateString);
            ParcelableUtil result = ParcelableUtil.obtain(stateString);
            mDispatchManager.sendMessage(8, msg.getRequestMethod(), msg.getRequestCseq(), result);
        } catch (Exception e) {
            Logger.e(TAG + " handleAudioBandGetStatus construct json error: " + e.getMessage());
        }
    }


    /**
     * Runs on the Looper thread only long enough to log and copy each message; the actual command
     * handling is handed to EchoExecutor.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.i(TAG + " receive msg: " + msg.toString());
            if (null != msg.obj) {
                ParcelableUtil obj = (ParcelableUtil)msg.obj;
                Logger.i(TAG + " receive msg obj: " + obj.getValue());
            }

            // The fields are copied out before the handoff because the Looper recycles a Message
            // once handleMessage returns, while the runnable may run later. Here what becomes the
            // request type tested below.
            final RequestMessage requestMessage = new RequestMessage(msg.what, msg.arg1, msg.arg2, msg.obj);

            // request types: 4 play, 64 bluetooth, 2097152 MQTT
            EchoExecutor.getInstance().execute(new Runnable() {
                @Override public void run() {
                    // A request type other than these three is dropped without any reply.
                    if (requestMessage.getRequestType() == 4) {
                        handlePlayMessage(requestMessage);
                    } else if (requestMessage.getRequestType() == 64) {
                        handleBtMessage(requestMessage);
                    } else if (requestMessage.getRequestType() == 2097152) {
                        handleMqttMessage(requestMessage);
                    }
                }
            });
        }

        /**
         * Every player command ends with exactly one reply. Methods that build their own JSON
         * reply (song name, play mode, all states, audio band status) or send none (new page)
         * return early, so the common boolean reply at the end is not sent a second time.
         */
        private void handlePlayMessage(RequestMessage msg) {
            boolean resultBoolean = false;
            switch (msg.getRequestMethod()) {
                case Constant.CMD_PLAY:
                    resultBoolean = handlePlayRequest(msg);
                    break;
                case Constant.CMD_PAUSE:
                    resultBoolean = mEasyPlayer.pause();
                    break;
                case Constant.CMD_START:
                    resultBoolean = mEasyPlayer.start();
                    break;
                case Constant.CMD_STOP:
                    resultBoolean = mEasyPlayer.stop();
                    break;
                case Constant.CMD_PLAY_PRE:
                    resultBoolean = mEasyPlayer.playPre(false);
                    break;
                case Constant.CMD_PLAY_NEXT:
                    resultBoolean = mEasyPlayer.playNext(false);
                    break;
                case Constant.CMD_PLAY_MODE:
                    if (msg.getRequestContent() == null) {
                        Logger.e(TAG + " CMD_PLAY_MODE msg.obj is null");
                        break;
                    }

                    ParcelableUtil param = (ParcelableUtil)msg.getRequestContent();
                    // The payload must be an Integer; its value goes straight to setPlayMode.
                    Integer mode = (Integer)param.getValue();
                    resultBoolean = mEasyPlayer.setPlayMode(mode);
                    break;
                case Constant.CMD_GET_SONG_NAME:
                    handleGetSongName(msg);
                    return;
                case Constant.CMD_GET_PLAY_MODE:
                    handleGetPlayMode(msg);
                    return;
                case Constant.CMD_PLAY_INDEX:
                    resultBoolean = handlePlayRequest(msg);
                    break;
                case Constant.CMD_STOP_FADEOUT:
                    // Fade lengths come from the fixed defaults in Constant; the request payload
                    // is not read.
                    resultBoolean = mEasyPlayer.stopFadeOut(Constant.DEFAULT_FADEOUT_LENGH);
                    break;
                case Constant.CMD_START_FADEIN:
                    resultBoolean = mEasyPlayer.startFadeIn(Constant.DEFAULT_FADEIN_LENGH);
                    break;
                case Constant.CMD_PLAY_LIST_INDEX:
                    resultBoolean = handlePlayRequest(msg);
                    break;
                case Constant.CMD_GET_PLAY_STATES:
                    handleGetPlayAllStates(msg);
                    return;
                case Constant.CMD_BAIDU_PLAY_UDID:
                    if (msg.getRequestContent() == null) {
                        Logger.e(TAG + " CMD_BAIDU_PLAY_UDID msg.obj is null");
                        break;
                    }

                    // The payload must be a String, which is passed to the player unchanged.
                    ParcelableUtil msgObj = (ParcelableUtil)msg.getRequestContent();
                    resultBoolean = mEasyPlayer.setBaiduPlayUDID((String)msgObj.getValue());
                    break;
                case Constant.CMD_GET_NEW_PAGE:
                    handleNewPageRequest(msg);
                    return;
                case Constant.VOICE_BAND_GET_PLAY_STATUS:
                    handleAudioBandGetStatus(msg);
                    return;
                default:
                    Logger.i(TAG + " PLAY receive cann't process msg what: " + msg.getRequestType());
                    break;
            }

            // Common reply for every path that breaks out of the switch. A missing payload or an
            // unknown method lands here and replies false.
            ParcelableUtil result = ParcelableUtil.obtain(resultBoolean);
            Logger.i(TAG + "Player response result: " + resultBoolean);
            mDispatchManager.sendMessage(8, msg.getRequestMethod(), msg.getRequestCseq(), result);
        }

        /**
         * Answers CMD_HIVOICE_GET_STATE with the int device state from SettingHelper. Unlike the
         * player replies, it is sent with 32768 as the first argument, and other methods get no
         * reply.
         */
        private void handleHivoiceMessage(RequestMessage msg) {
            switch (msg.getRequestMethod()) {
                case Constant.CMD_HIVOICE_GET_STATE:
                    int resultInt = SettingHelper.getDeviceState(mContext);
                    ParcelableUtil result = ParcelableUtil.obtain(resultInt);
                    Logger.i(TAG + "Hivoice response result: " + resultInt);
                    mDispatchManager.sendMessage(32768, msg.getRequestMethod(), msg.getRequestCseq(), result);
                    break;
                default:
                    Logger.i(TAG + " Hivoice receive cann't process msg what: " + msg.getRequestType());
                    break;
            }
        }

        /**
         * The three methods ask the player to start, stop or restart waiting for an external
         * connection. An unknown method still gets a false reply.
         */
        private void handleBtMessage(RequestMessage msg) {
            boolean resultBoolean = false;
            switch (msg.getRequestMethod()) {

                case Constant.CMD_BLUETOOTH_START_THIRDPARTY_STREAM:
                    resultBoolean = mEasyPlayer.startWaitingExternalConnect();
                    break;
                case Constant.CMD_BLUETOOTH_STOP_THIRDPARTY_STREAM:
                    resultBoolean = mEasyPlayer.stopWaitingExternalConnect();
                    break;
                case Constant.CMD_BLUETOOTH_RESTART_THIRDPARTY_STREAM:
                    resultBoolean = mEasyPlayer.restartWaitingExternalConnect();
                    break;
                default:
                    Logger.i(TAG + " BT receive cann't process msg what: " + msg.getRequestType());
                    break;
            }

            ParcelableUtil result = ParcelableUtil.obtain(resultBoolean);
            Logger.i(TAG + "response BT result: " + resultBoolean);
            mDispatchManager.sendMessage(8, msg.getRequestMethod(), msg.getRequestCseq(), result);
        }


    }

    /**
     * Called back by the dispatch manager. Posting to mMessageHandler moves each message onto the
     * handler's Looper thread, and Message.obtain takes a Message from Android's pool.
     */
    private class MsgReceiver implements MessageDispatchManager.MessageReceiver {
        @Override
        public void notifyMsg(int what, int arg1, int arg2, Object obj) {
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = obj;

            mMessageHandler.sendMessage(message);
        }
    }
}
