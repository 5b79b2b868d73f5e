/*
 * Holds the shared constants for the player. These are preference file and key names, JSON field
 * names for MQTT messages, integer command and report codes, media and device state codes, play
 * modes, source kinds and light-effect codes. MediaStateToString is the only method, and it maps
 * the MEDIA_ state codes back to their names for logging.
 */
package com.quarinor.speaker.player.util;

public class Constant {

  public static final String VERSION_NAME = "0.2.5";
  public static final int VERSION_CODE = 100025;
  public static final long ONE_WEEK_MILISECOND = 604800000;//7*24*60*60*1000ms/week
  public static final String MHD_MUSIC_APIKEY = "YOUR_MHD_MUSIC_APIKEY";
  public static final String MHD_MUSIC_UDID = "MHD_MUSIC_UDID";
  /**
   * Common.onCreate passes this to getSharedPreferences as the name of the private preferences
   * file.
   */
  public static final String SP_NAME = "com.quarinor.speaker.player";
  public static final String SP_NAME_MUSIC_POSTION_REPORT_INTERVAL = "MUSIC_POSTION_REPORT_INTERVAL";
            
  /**
   * json key ,report mqtt message
   */
  public static final String JSON_KEY_NAME_SONG_URL = "url";
  public static final String JSON_KEY_NAME_SONG_TITLE = "title";
  public static final String JSON_KEY_NAME_MQTT_TOPIC = "topic";
  public static final String JSON_KEY_NAME_MQTT_BODY = "body";
  public static final String JSON_KEY_NAME_MQTT_MUSIC_REPORT_INTERVAL = "interval";
  public static final String JSON_KEY_NAME_LIST = "itemList";
  public static final String JSON_KEY_NAME_PLAYLIST = "playList";
  public static final String JSON_KEY_NAME_PLAYSTATE = "playState";
  public static final String JSON_KEY_NAME_PLAYMODE = "playMode";
  public static final String JSON_KEY_NAME_PLAYINDEX = "playIndex";
  public static final String JSON_KEY_NAME_INDEX = "index";
  public static final String JSON_KEY_NAME_ASRRESULT = "asrResult";


  // player commands
  public static final int CMD_MQTT_NOTIFY = 0;
  public static final int CMD_PLAY = 1;
  public static final int CMD_PAUSE = 2;
  public static final int CMD_START = 3;
  public static final int CMD_STOP = 4;
  public static final int CMD_PLAY_PRE = 5;
  public static final int CMD_PLAY_NEXT = 6;
  public static final int CMD_PLAY_MODE = 7;
  public static final int CMD_GET_SONG_NAME = 8;
  public static final int REPORT_PLAYING_SONG = 9;
  /**
   * Stop with fade-out; DEFAULT_FADEOUT_LENGH gives the fade its default length of 2000 ms.
   */
  public static final int CMD_STOP_FADEOUT = 10;
  public static final int CMD_PLAY_INDEX = 11;
  public static final int DEFAULT_FADEOUT_LENGH = 2000;//ms
  public static final int DEFAULT_FADEIN_LENGH = 1000;//ms
  /**
   * Start with fade-in; DEFAULT_FADEIN_LENGH gives the fade its default length of 1000 ms.
   */
  public static final int CMD_START_FADEIN = 12;
  public static final int CMD_GET_PLAY_MODE = 13;
  public static final int REPORT_PLAY_FAILED_SONG = 14;
  public static final int CMD_PLAY_LIST_INDEX = 15;
  public static final int CMD_GET_PLAY_STATES = 16;
  public static final int CMD_BAIDU_PLAY_UDID = 17;
  public static final int REPORT_PLAY_STATE = 18;
  public static final int CMD_GET_NEW_PAGE = 19;

  /**
   * These values 1 to 4 overlap CMD_PLAY through CMD_STOP, so a bare int does not show which of
   * the two sets it comes from.
   */
  public static final int CMD_BLUETOOTH_START_THIRDPARTY_STREAM = 1;
  public static final int CMD_BLUETOOTH_STOP_THIRDPARTY_STREAM = 2;
  public static final int CMD_BLUETOOTH_RESTART_THIRDPARTY_STREAM = 3;
  public static final int CMD_HIVOICE_GET_STATE = 4;

  public static final int MAX_HISTORY_SIZE = 1000;

  /**
   * music light
   */
  // mode
  public static final int PLAYER_MISIC_LIGHT_ONOFF = 0x40;
  public static final int PLAYER_MISIC_LIGHT_LUMA = 0x41;
  public static final int PLAYER_MISIC_LIGHT_CHROMA = 0x42;
  public static final int PLAYER_MISIC_LIGHT_MODE = 0x43;

  // play state
  public static final int MEDIA_STOPPED = 0;
  public static final int MEDIA_PLAYING = 1;
  public static final int MEDIA_PAUSED = 2;
  public static final int MEDIA_PREPARING = 3;
  public static final int MEDIA_PLAY_ERROR = 4;
  public static final int MEDIA_PLAYINGSONG_COMPLETED = 5;
  public static final int MEDIA_BUFFERING_START = 6;
  public static final int MEDIA_BUFFERING_END = 7;

  /**
   * get string description of  MediaState
   * @param mediaState one of the MEDIA_XXX values
   * @return the name of the state, or "ERROR_MEDIASTATE" if unknown
   */
  public static String MediaStateToString(int mediaState) {
    // Compares the value against each constant in turn. For example, 4 returns "MEDIA_PLAY_ERROR",
    // while 8 or -1 reach the final else and return "ERROR_MEDIASTATE".
    if(mediaState==Constant.MEDIA_STOPPED) {
      return "MEDIA_STOPPED";
    } else if(mediaState==Constant.MEDIA_PLAYING) {
      return "MEDIA_PLAYING";
    } else if(mediaState==Constant.MEDIA_PAUSED) {
      return "MEDIA_PAUSED";
    } else if(mediaState==Constant.MEDIA_PREPARING) {
      return "MEDIA_PREPARING";
    } else if(mediaState==Constant.MEDIA_PLAY_ERROR) {
      return "MEDIA_PLAY_ERROR";
    } else if(mediaState==Constant.MEDIA_PLAYINGSONG_COMPLETED) {
      return "MEDIA_PLAYINGSONG_COMPLETED";
    } else if(mediaState==Constant.MEDIA_BUFFERING_START) {
      return "MEDIA_BUFFERING_START";
    } else if(mediaState==Constant.MEDIA_BUFFERING_END) {
      return "MEDIA_BUFFERING_END";
    } else {
      return "ERROR_MEDIASTATE";
    }
  }

  /**
   * device state
   */
  public static final int DEVICE_STATE_READY = 0;
  public static final int DEVICE_STATE_NET_PLAYING = 1;
  public static final int DEVICE_STATE_NETCONFIG = 2;
  public static final int DEVICE_STATE_THIRDPARTY_STREAM_PLAYING = 3;

  //voice band
  public static final int VOICE_BAND_GET_PLAY_STATUS = 0x1000;

  // play mode
  public static final int PLAY_MODE_LIST_SHUFFLE = 0x1;
  public static final int PLAY_MODE_LIST_CYCLE = 0x2;
  public static final int PLAY_MODE_SINGLE_CYCLE = 0x3;
  public static final int PLAY_MODE_DEFAULT = PLAY_MODE_LIST_CYCLE;

  //play index error
  public static final int PLAY_INDEX_ERROR = -1;

  // source
  public static final int PLAYER_SORT_NULL = 0x0;
  public static final int PLAYER_SORT_NET = 0x1;
  public static final int PLAYER_SORT_DLNA = 0x2;
  public static final int PLAYER_SORT_AIRPLAY = 0x3;
  public static final int PLAYER_SORT_BLE = 0x4;

  /*SpeechLight State*/
  public static final int LIGTH_EFFECT_PLAYING_MUSIC = 0x0207;
  public static final int LIGTH_EFFECT_WAITING_EXTERNAL_CONNECT = 0xcc;
  public static final int LIGTH_EFFECT_EXTERNAL_CONNECT_PLAYING = 0xff;

  //Cmds reported
  public static final int REPORT_MUSIC_AMP = 32;//report music amp

}
