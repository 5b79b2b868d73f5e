/*
 * Each method looks up the dispatch service from the given context and posts one message,
 * returning nothing and waiting for no reply. Besides the music commands of category 4, other
 * categories address input keys (256), Bluetooth streaming (64) and network configuration
 * (262144). Only the two playlist methods attach a payload, a JSON string wrapped with
 * ParcelableUtil.obtain; every other method passes null. All methods are static and keep no state,
 * so no call order is required.
 */
package com.quarinor.speaker.player.tester;

import android.content.Context;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;

import com.quarinor.speaker.player.util.Constant;

/**
 * Static helpers that post commands to the "msgcenter" service. The category selects the target
 * and cmd the command, and arg0 is always 0. Category 4 command numbers match the arg1 values
 * MessageReceiver handles for category 8: 1 to 6, 10, 12 and 15 get boolean replies there,
 * and 8, 13 and 16 get JSON replies.
 */
public class MessageSender {

    /**
     * Sends cmd under category 256 with no range check and no payload.
     */
    public static void sendInputKey(Context ctx, int cmd) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        // MessageReceiver acts only on category 8, so nothing in it handles this category.
        int category = 256;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    /**
     * Generic form of the category 4 helpers below: sendMusicCommand(ctx, Constant.CMD_PAUSE)
     * posts the same message as pauseMusicPlay.
     */
    public static void sendMusicCommand(Context ctx, int cmd) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    /**
     * Pairs the play command with a playlist whose itemList has ten entries, each with a title, a
     * null url and an itemId.
     */
    public static void sendMusicPlayList(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        // CMD_PLAY carries the list here, whereas sendMusicCommand with the same cmd would send it
        // with no list.
        int cmd = Constant.CMD_PLAY;
        String playList = "{\"itemList\":[{\"title\":\"醉赤壁\",\"url\":null,\"itemId\":\"100_kw_MUSIC_438658\"},"
                + "{\"title\":\"江南\",\"url\":null,\"itemId\":\"100_kw_MUSIC_93157\"},"
                + "{\"title\":\"小酒窝\",\"url\":null,\"itemId\":\"100_kw_MUSIC_442554\"},"
                + "{\"title\":\"可惜没如果\",\"url\":null,\"itemId\":\"100_kw_MUSIC_6182865\"},"
                + "{\"title\":\"曹操\",\"url\":null,\"itemId\":\"100_kw_MUSIC_125802\"},"
                + "{\"title\":\"修炼爱情\",\"url\":null,\"itemId\":\"100_kw_MUSIC_3244328\"},"
                + "{\"title\":\"她说\",\"url\":null,\"itemId\":\"100_kw_MUSIC_891712\"},"
                + "{\"title\":\"当你\",\"url\":null,\"itemId\":\"100_kw_MUSIC_27781154\"},"
                + "{\"title\":\"美人鱼\",\"url\":null,\"itemId\":\"100_kw_MUSIC_93151\"},"
                + "{\"title\":\"一千年以后\",\"url\":null,\"itemId\":\"100_kw_MUSIC_106364\"}]}";
        // The JSON goes as a ParcelableUtil, the same wrapper type MessageReceiver casts incoming
        // payloads to.
        dsptManager.sendMessage(category, cmd, 0, ParcelableUtil.obtain(playList));
    }

    /**
     * This and the next four senders differ only in the Constant command, and none of them carries
     * a payload.
     */
    public static void pauseMusicPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_PAUSE;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    public static void startMusicPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_START;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    public static void stopMusicPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_STOP;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    public static void prevMusicPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_PLAY_PRE;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    public static void nextMusicPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_PLAY_NEXT;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    /**
     * Only sends the query; the song name is not returned by this method.
     */
    public static void getMusicPlayName(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_GET_SONG_NAME;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    /**
     * Fade-out stop here and fade-in start below use their own commands, separate from plain stop
     * and start.
     */
    public static void stopFadeMusicPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_STOP_FADEOUT;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    public static void startFadeMusicPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_START_FADEIN;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    /**
     * Like getMusicPlayName, this posts the query and returns nothing.
     */
    public static void getMusicPlayMode(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_GET_PLAY_MODE;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    /**
     * Its list has 18 entries, each with itemId and title but no url field, and index 0 is the
     * position of the first of them.
     */
    public static void sendMusicPlayListIndex(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_PLAY_LIST_INDEX;
        // Like the list sent with command 1, this is an object; it carries an index next to
        // itemList.
        String playlist = "{\"index\":0,\"itemList\":[{\"itemId\":\"100_kw_MUSIC_15198210\","
                + "\"title\":\"爱要怎么说出口\"},{\"itemId\":\"100_kw_MUSIC_1120967\",\"title\":\"那些你很冒险的梦\"},"
                + "{\"itemId\":\"100_kw_MUSIC_6741127\",\"title\":\"不为谁而作的歌\"},"
                + "{\"itemId\":\"100_kw_MUSIC_442549\",\"title\":\"不潮不用花钱\"},"
                + "{\"itemId\":\"100_kw_MUSIC_908194\",\"title\":\"爱笑的眼睛\"},"
                + "{\"itemId\":\"100_kw_MUSIC_6684180\",\"title\":\"背对背拥抱\"},"
                + "{\"itemId\":\"100_kw_MUSIC_6192853\",\"title\":\"生生\"},"
                + "{\"itemId\":\"100_kw_MUSIC_908196\",\"title\":\"记得\"},"
                + "{\"itemId\":\"100_kw_MUSIC_34555316\",\"title\":\"输了你赢了世界又如何\"},"
                + "{\"itemId\":\"100_kw_MUSIC_9961546\",\"title\":\"我怀念的\"},"
                + "{\"itemId\":\"100_kw_MUSIC_93154\",\"title\":\"豆浆油条\"},"
                + "{\"itemId\":\"100_kw_MUSIC_442546\",\"title\":\"Always Online\"},"
                + "{\"itemId\":\"100_kw_MUSIC_6192858\",\"title\":\"手心的蔷薇\"},"
                + "{\"itemId\":\"100_kw_MUSIC_409466\",\"title\":\"AlwaysOnline\"},"
                + "{\"itemId\":\"100_kw_MUSIC_1120909\",\"title\":\"学不会\"},"
                + "{\"itemId\":\"100_kw_MUSIC_13349605\",\"title\":\"女儿情+菊花台\"},"
                + "{\"itemId\":\"100_kw_MUSIC_29848160\",\"title\":\"至少还有你\"},"
                + "{\"itemId\":\"100_kw_MUSIC_79506\",\"title\":\"就是我\"}]}";

        dsptManager.sendMessage(category, cmd, 0, ParcelableUtil.obtain(playlist));
    }

    /**
     * The third query command, sent the same way as the other two getters.
     */
    public static void getMusicPlayState(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 4;
        int cmd = Constant.CMD_GET_PLAY_STATES;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    /**
     * Category 64 with the Bluetooth third-party stream start constant; stopBluetoothPlay sends
     * the matching stop constant under the same category.
     */
    public static void startBluetoothPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 64;
        int cmd = Constant.CMD_BLUETOOTH_START_THIRDPARTY_STREAM;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    public static void stopBluetoothPlay(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 64;
        int cmd = Constant.CMD_BLUETOOTH_STOP_THIRDPARTY_STREAM;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    /**
     * Uses a literal command 1 rather than a Constant; stopNetConfig differs only by sending 2.
     */
    public static void startNetConfig(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        // 262144 is 2 to the 18th, so like 4, 8, 64 and 256 it is a single power of two.
        int category = 262144;
        int cmd = 1;
        dsptManager.sendMessage(category, cmd, 0, null);
    }

    public static void stopNetConfig(Context ctx) {
        MessageDispatchManager dsptManager = (MessageDispatchManager) ctx
                .getSystemService("msgcenter");
        int category = 262144;
        int cmd = 2;
        dsptManager.sendMessage(category, cmd, 0, null);
    }
}
