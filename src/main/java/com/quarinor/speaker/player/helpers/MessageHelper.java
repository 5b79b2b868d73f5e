/*
 * Builds JSON payloads for playback events, statistics, light effects and state sync, and posts
 * each one through the system messaging service looked up from the Context under "msgcenter". Most
 * methods fetch the dispatch manager on every call, serialize a model with Gson or assemble a
 * JsonObject or JSONObject by hand, wrap the text with ParcelableUtil.obtain, and call sendMessage
 * with a message type, a sub-command and either a fresh IdGenerator id or 0. The reverse path,
 * requestContent2PlsySongs and jsonToArrayList, unpacks a received ParcelableUtil string into a
 * list of models. No state is shared between calls beyond the logging TAG.
 */
package com.quarinor.speaker.player.helpers;

import android.content.Context;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.model.PlayPositionInfo;
import com.quarinor.speaker.player.model.PlaySong;
import com.quarinor.speaker.player.model.PlayStatusTracker;
import com.quarinor.speaker.player.statistics.bean.PlayTimeInfo;
import com.quarinor.speaker.player.statistics.bean.PlaytimeStatistics;
import com.quarinor.speaker.player.statistics.bean.TxNewsPlayInfo;
import com.quarinor.speaker.player.util.Constant;
import com.quarinor.speaker.player.util.IdGenerator;
import com.quarinor.speaker.player.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class MessageHelper {
    private final static String TAG = MessageHelper.class.getSimpleName();

    /**
     * Wraps the song in a one-element JSON array, so the receiver gets [{...}] rather than a bare
     * object. A null song is logged and nothing is sent, and failures while serializing or sending
     * are caught and only logged.
     */
    public static void reportPlaySong(Context context, PlaySong song) {
        if (null == song) {
            Logger.w(TAG + " reportPlaySong song is null.");
            return;
        }
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        try {
            JsonArray jsonArray = new JsonArray();
            JsonElement je = new Gson().toJsonTree(song);
            jsonArray.add(je);
            ParcelableUtil pu = ParcelableUtil.obtain(jsonArray.toString());
            Logger.i(TAG + " reportPlaySong result: " + jsonArray.toString());
            mm.sendMessage(8,
                    Constant.REPORT_PLAYING_SONG,
                    IdGenerator.nextId(), pu);
        } catch (Exception e) {
            Logger.e(TAG + " reportPlaySong construct json error: " + e.getMessage());
        }
    }

    /**
     * Sends the same payload as reportPlaySong, but with sub-command 8 in place of
     * Constant.REPORT_PLAYING_SONG.
     */
    public static void reportPlaySong2(Context context, PlaySong song) {
        if (null == song) {
            Logger.w(TAG + " reportPlaySong2 song is null.");
            return;
        }
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        try {
            JsonArray jsonArray = new JsonArray();
            JsonElement je = new Gson().toJsonTree(song);
            jsonArray.add(je);
            ParcelableUtil pu = ParcelableUtil.obtain(jsonArray.toString());
            Logger.i(TAG + " reportPlaySong2 result: " + jsonArray.toString());
            mm.sendMessage(8,
                    8,
                    IdGenerator.nextId(), pu);
        } catch (Exception e) {
            Logger.e(TAG + " reportPlaySong2 construct json error: " + e.getMessage());
        }
    }

    /**
     * Sends the same array-wrapped payload as reportPlaySong, told apart only by the
     * Constant.REPORT_PLAY_FAILED_SONG sub-command.
     */
    public static void reportPlayFailedSong(Context context, PlaySong song) {
        if (null == song) {
            Logger.w(TAG + " reportPlayFailedSong song is null");
            return;
        }
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        try {
            JsonArray jsonArray = new JsonArray();
            JsonElement je = new Gson().toJsonTree(song);
            jsonArray.add(je);
            ParcelableUtil pu = ParcelableUtil.obtain(jsonArray.toString());
            Logger.i(TAG + " reportPlayFailedSong result: " + jsonArray.toString());
            mm.sendMessage(8,
                    Constant.REPORT_PLAY_FAILED_SONG,
                    IdGenerator.nextId(), pu);
        } catch (Exception e) {
            Logger.e(TAG + " reportPlayFailedSong construct json error: " + e.getMessage());
        }
    }

    /**
     * Sends {"playState": n} as a plain object, not an array. There is no try/catch here, so any
     * exception reaches the caller.
     */
    public static void reportPlayState(Context context, int playState) {
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        JsonObject root = new JsonObject();
        root.addProperty("playState", playState);
        Logger.i(TAG + " reportPlayState playState: " + root.toString());
        ParcelableUtil pu = ParcelableUtil.obtain(root.toString());
        mm.sendMessage(8,
                Constant.REPORT_PLAY_STATE,
                IdGenerator.nextId(), pu);
    }

    public static void reportPlayEnd(Context context) {
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        Logger.i(TAG + " reportPlayEnd .");
        // The payload is the boolean true rather than JSON text, so only sub-command 4 identifies
        // the event.
        ParcelableUtil pu = ParcelableUtil.obtain(true);
        mm.sendMessage(8,
                4,
                IdGenerator.nextId(), pu);
    }

    /**
     * Asks the receiver for another page of content by sending {"requestPageIndex": page}.
     */
    public static void requestNewPage(Context context, int page) {
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        JsonObject root = new JsonObject();
        root.addProperty("requestPageIndex", page);
        Logger.i(TAG + " requestNewPage playState: " + root.toString());
        ParcelableUtil pu = ParcelableUtil.obtain(root.toString());
        mm.sendMessage(8,
                Constant.CMD_GET_NEW_PAGE,
                IdGenerator.nextId(), pu);
    }


    /**
     * Expects requestContent to be a ParcelableUtil holding a JSON array string. Any other type
     * fails with ClassCastException, and a parse failure makes jsonToArrayList return null.
     */
    public static ArrayList<PlaySong> requestContent2PlsySongs(Object requestContent) {
        ParcelableUtil pu = (ParcelableUtil) requestContent;
        return jsonToArrayList((String) pu.getValue(), PlaySong.class);
    }

    /**
     * Parses in two passes: first into a list of generic JsonObjects, then each object into clazz,
     * so the top level must be a JSON array of objects. Only the first pass is guarded, logging
     * and returning null on malformed text, while an error converting a single element propagates.
     */
    public static <T> ArrayList<T> jsonToArrayList(String json, Class<T> clazz) {
        // The anonymous TypeToken subclass keeps the generic element type, which Gson needs in
        // order to build an ArrayList<JsonObject>.
        Type type = new TypeToken<ArrayList<JsonObject>>() {
        }.getType();
        ArrayList<JsonObject> jsonObjects;
        try {
            jsonObjects = new Gson().fromJson(json, type);
        } catch (Exception e) {
            Logger.e(TAG + " parse json error: " + e.getMessage());
            return null;
        }
        ArrayList<T> arrayList = new ArrayList<>();
        for (JsonObject jsonObject : jsonObjects) {
            arrayList.add(new Gson().fromJson(jsonObject, clazz));
        }
        return arrayList;
    }

    /**
     * Sends no payload. The light id travels in arg1 and the state in arg2, where on maps to 0 and
     * off maps to 1.
     */
    public static void requestLightEffect(Context context, int lightId, boolean onOff) {
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        Logger.i(TAG + " requestLightEffect lightId: " + lightId + " onOff: " + onOff);
        mm.sendMessage(4096,
                lightId,
                onOff ? 0 : 1, null);
    }

    /**
     * Flattens the song into a fixed set of string fields, substituting "" for any null so every
     * key is present, and sends it as a one-element array with sub-command 1.
     */
    public static void reportPlayingMusicStatistics(Context context, PlaySong playingSong) {
        if (null == playingSong) {
            Logger.w(TAG + " reportPlayingMusicStatistics song is null");
            return;
        }
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        JsonArray jsonArray = new JsonArray();
        JsonObject root = new JsonObject();
        root.addProperty("singer", playingSong.getArtist() == null ? "" : playingSong.getArtist());
        root.addProperty("songName", playingSong.getTitle() == null ? "" : playingSong.getTitle());
        root.addProperty("music_id", playingSong.getItemId() == null ? "" : playingSong.getItemId());
        root.addProperty("album", playingSong.getAlbum() == null ? "" : playingSong.getAlbum());
        root.addProperty("categoryName", "");
        root.addProperty("tag", "");
        // The source label comes from substrings of the item id, tested in this order, and the
        // first match wins. An id containing both "kw" and "bd" takes the "kw" branch, and a null
        // or unmatched id gets "".
        String itemId = playingSong.getItemId();
        if (itemId != null && itemId.contains("kw")) {
            root.addProperty("source", "kuwo");
        } else if (itemId != null && itemId.contains("bd")) {
            root.addProperty("source", "baidu");
        } else if (itemId != null && itemId.contains("phi")) {
            root.addProperty("source", "quarinor");
        } else {
            root.addProperty("source", "");
        }
        jsonArray.add(root);
        Logger.i(TAG + " reportPlayingMusicStatistics playingSong: " + jsonArray.toString());
        ParcelableUtil pu = ParcelableUtil.obtain(jsonArray.toString());
        mm.sendMessage(33554432,
                1,
                0, pu);
    }

    /**
     * Reports a play-time interval as {"key":"playway_wifi","data":{type,begin,end}}. getData()
     * must return non-null, because nothing here catches the resulting exception.
     */
    public static void reportPlayingMusicTime(Context context, PlayTimeInfo playTimeInfo) {
        if (null == playTimeInfo) {
            Logger.w(TAG + " reportPlayingMusicTime is null.");
            return;
        }
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        JsonObject root = new JsonObject();
        root.addProperty("key", "playway_wifi");
        JsonObject d = new JsonObject();
        d.addProperty("type", playTimeInfo.getType());
        d.addProperty("begin", playTimeInfo.getData().getBegin());
        d.addProperty("end", playTimeInfo.getData().getEnd());
        root.add("data", d);
        Logger.i(TAG + " reportPlayingMusicTime playTimeInfo: " + root.toString());
        ParcelableUtil pu = ParcelableUtil.obtain(root.toString());
        mm.sendMessage(33554432,
                2,
                0, pu);
    }

    /**
     * Uses the same message type and sub-command 2 as reportPlayingMusicTime and is told apart by
     * the "playway_bluetooth" key. Its data object carries no type field.
     */
    public static void reportPlayingBluetoothTime(Context context, PlaytimeStatistics playtimeStatistics) {
        if (null == playtimeStatistics) {
            Logger.w(TAG + " reportPlayingBluetoothTime is null");
            return;
        }
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        JsonObject root = new JsonObject();
        root.addProperty("key", "playway_bluetooth");
        JsonObject d = new JsonObject();
        d.addProperty("begin", playtimeStatistics.getBegin());
        d.addProperty("end", playtimeStatistics.getEnd());
        root.add("data", d);
        Logger.i(TAG + " reportPlayingBluetoothTime playTimeInfo: " + root.toString());
        ParcelableUtil pu = ParcelableUtil.obtain(root.toString());
        mm.sendMessage(33554432,
                2,
                0, pu);
    }

    /**
     * Unlike the song reports, the serialized object is sent as is, without an array around it,
     * and it carries a fresh id in arg2.
     */
    public static void reportPlayingTxNews(Context context, TxNewsPlayInfo txNewsPlayInfo) {
        if (null == txNewsPlayInfo) {
            Logger.w(TAG + " reportPlayingTxNews is null");
            return;
        }
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        try {
            JsonElement je = new Gson().toJsonTree(txNewsPlayInfo);
            ParcelableUtil pu = ParcelableUtil.obtain(je.toString());
            Logger.i(TAG + " reportPlayingTxNews result: " + je.toString());
            mm.sendMessage(33554432,
                    4,
                    IdGenerator.nextId(), pu);
        } catch (Exception e) {
            Logger.e(TAG + " reportPlayingTxNews construct json error: " + e.getMessage());
        }
    }

    /**
     * Uses PlayStatusTracker.statusConvert to rewrite the caller's status field in place before
     * serializing, so the object passed in keeps the converted status afterwards.
     */
    public static void reportPlayingPosition(Context context, PlayPositionInfo playPositionInfo) {
        if (null == playPositionInfo) {
            Logger.w(TAG + " reportPlayingPosition is null");
            return;
        }
        playPositionInfo.setStatus(PlayStatusTracker.statusConvert(playPositionInfo.getStatus()));

        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        try {
            // The envelope holds the topic from Utils.musicStatusReportTopic, qos 0, and the whole
            // serialized position info under "body".
            JsonObject root = new JsonObject();
            root.addProperty("topic", Utils.musicStatusReportTopic());
            root.addProperty("qos", 0);
            JsonElement body = new Gson().toJsonTree(playPositionInfo);
            root.add("body", body);
            ParcelableUtil pu = ParcelableUtil.obtain(root.toString());
            Logger.i(TAG + " reportPlayingPosition result: " + root.toString());
            mm.sendMessage(4194304,
                    0,
                    0, pu);
        } catch (Exception e) {
            Logger.e(TAG + " reportPlayingPosition construct json error: " + e.getMessage());
        }
    }

    public static void syncPlayerMusicState(Context context, boolean isPlayingMusic) {
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        ParcelableUtil pu = ParcelableUtil.obtain(isPlayingMusic);
        Logger.i(TAG + " syncPlayerMusicState result: " + isPlayingMusic);
        mm.sendMessage(32768,
                51,
                0, pu);
    }

    public static void syncPlayerBluetoothState(Context context, boolean isPlayingBluetooth) {
        MessageDispatchManager mm = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        ParcelableUtil pu = ParcelableUtil.obtain(isPlayingBluetooth);
        Logger.i(TAG + " syncPlayerBluetoothState result: " + isPlayingBluetooth);
        mm.sendMessage(32768,
                52,
                0, pu);
    }


    /**
     * Sends only when the music id contains "bd". Anything else, including a null argument or a
     * null id, is logged and dropped.
     */
    public static void reportPlayingBaiduMusic(Context context, PlayPositionInfo playPositionInfo) {
        if (null == playPositionInfo || null == playPositionInfo.getMusic_id() || !playPositionInfo.getMusic_id().contains("bd")) {
            Logger.w(TAG + " reportPlayingBaiduMusic song is null or type error.");
            return;
        }
        try {
            MessageDispatchManager mm = (MessageDispatchManager) context
                    .getSystemService("msgcenter");
            JsonObject root = new JsonObject();
            root.addProperty("assetId", playPositionInfo.getMusic_id());
            root.addProperty("rate", 320);
            // The division by 1000 drops any fraction, so for example 95500 becomes 95.
            root.addProperty("playTime", (int) (playPositionInfo.getPlay_time() / 1000));
            root.addProperty("playType", 1);
            root.addProperty("deviceModel", "r1");
            // The timestamp string is parsed as epoch milliseconds and formatted in the device's
            // default time zone. A non-numeric or null timestamp raises NumberFormatException,
            // which is the only exception this method catches.
            Date date = new Date(Long.parseLong(playPositionInfo.getTimestamp()));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            root.addProperty("useTime", formatter.format(date));
            root.addProperty("country", "CN");
            root.addProperty("terminalType", Utils.getDeviceVersion());
            root.addProperty("sourceId", "");
            Logger.i(TAG + " reportPlayingBaiduMusic playingSong: " + root.toString());
            ParcelableUtil pu = ParcelableUtil.obtain(root.toString());
            mm.sendMessage(33554432,
                    5,
                    0, pu);
        } catch (NumberFormatException nfe) {
            Logger.e(TAG + " NumberFormatException: " + nfe.getMessage());
        }
    }

    /**
     * 观察灯状态上报
     *
     * @param context
     * @param type：0:开关；1:播放时
     * @param switcher：true:开关打开；false:开关关闭。
     */
    public static void reportAmbientLightStatus(Context context, int type, boolean switcher) {
        // Any exception from building the JSON or sending it is logged and swallowed.
        try {
            MessageDispatchManager mm = (MessageDispatchManager) context
                    .getSystemService("msgcenter");
            JSONObject obj = new JSONObject();
            obj.put("key", "r1_ambient_light");
            JSONObject dataObj = new JSONObject();
            // A type other than 0 or 1 leaves the action key out of the data object.
            if (type == 0) {
                dataObj.put("action", "switch");
            } else if (type == 1) {
                dataObj.put("action", "play");
            }
            if (switcher) {
                dataObj.put("switcher", "on");
            } else {
                dataObj.put("switcher", "off");
            }
            // The date is the wall-clock time in milliseconds at the moment the payload is built,
            // not the time the switch changed.
            dataObj.put("date", System.currentTimeMillis());
            dataObj.put("mac", Utils.getMacAddr());
            obj.put("data", dataObj);
            String stateString = obj.toString();
            Logger.d(TAG + " reportAmbientLightStatus: " + stateString);
            ParcelableUtil pu = ParcelableUtil.obtain(stateString);
            mm.sendMessage(33554432,
                    6,
                    0, pu);
        } catch (Exception e) {
            Logger.e(TAG + " reportAmbientLightStatus: " + e.toString());
        }
    }

}
