/*
 * Sets up process-wide services when the application starts, then answers small playback-settings
 * and formatting queries. onCreate opens the app's private preferences file and keeps it in a
 * static field. It registers a logcat log adapter and a disk log adapter, initializes org.xutils,
 * and points the music HTTP client at a configured address or network environment. The crossfade
 * getters read that stored preferences object, so they only work after onCreate has run.
 */
package com.quarinor.speaker.player.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quarinor.speaker.player.helpers.UnisoundConfigHelper;
import com.quarinor.speaker.player.logger.AndroidLogAdapter;
import com.quarinor.speaker.player.logger.CsvFormatStrategy;
import com.quarinor.speaker.player.logger.DiskLogAdapter;
import com.quarinor.speaker.player.logger.FormatStrategy;
import com.quarinor.speaker.player.logger.LogcatLogStrategy;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.mhdInterface.unisound.api.HttpUrl;

import java.io.File;

import org.xutils.x;

public class Common extends Application {

  private Context mContext;
  /**
   * Static, so every instance shares the one preferences object opened in onCreate; it stays null
   * until then.
   */
  private static SharedPreferences mSharedPreferences;

  // SP key
  public static final String CROSSFADE_ENABLED = "CrossfadeEnabled";
  public static final String CROSSFADE_DURATION = "CrossfadeDuration";
  public static final String PLAY_MODE = "PlayMode";

  @Override
  public void onCreate() {
    super.onCreate();
    mContext = this.getApplicationContext();

    mSharedPreferences = this.getSharedPreferences(Constant.SP_NAME, Context.MODE_PRIVATE);

    FormatStrategy formatStrategyLogcat = CsvFormatStrategy.newBuilder()
        .logStrategy(new LogcatLogStrategy())
        .tag("EchoService")
        .showDateInfo(false).build();
    Logger.addLogAdapter(new AndroidLogAdapter(formatStrategyLogcat));

    // Built first for the internal files directory and replaced below when external storage is
    // mounted, so the disk adapter always receives a folder.
    FormatStrategy formatStrategyDisk = CsvFormatStrategy.newBuilder()
        .tag("EchoService")
        .folder(this.getFilesDir().getAbsolutePath() + File.separatorChar + "logger").build();

    if (Utils.hasSDCardMounted()) {
      formatStrategyDisk = CsvFormatStrategy.newBuilder()
          .tag("EchoService")
          .folder(this.getExternalFilesDir("").getAbsolutePath() + File.separatorChar + "logger").build();
    }
    // Both adapters are registered, so each log line goes to logcat and to a file under the chosen
    // "logger" folder.
    Logger.addLogAdapter(new DiskLogAdapter(formatStrategyDisk));
    x.Ext.init(this);

    /** set url for MHD music**/
    String addr = UnisoundConfigHelper.getMhdMusicAddr();
    // A null or empty address falls back to the configured network environment. A non-empty
    // address that does not start with "http" changes neither setting.
    if(TextUtils.isEmpty(addr)) {
      //unconfigured
      HttpUrl.setNetEnvironment(UnisoundConfigHelper.getMhdMusicNetEnvironment());
    }else if(addr.startsWith("http")){
      HttpUrl.setUrlMusicById(addr);
    }

  }

  /**
   * Each unit is taken modulo its range and padded to two digits, and hours are shown only when
   * non-zero. For example, 3,725,000 ms gives 1 h, 2 min, 5 s, which is "01:02:05", and 125,000 ms
   * gives "02:05". Hours wrap at 24, so 90,000,000 ms (25 h) prints as "01:00:00".
   */
  public String convertMillisToMinsSecs(long millis) {
    int seconds = (int) (millis / 1000) % 60;
    int minutes = (int) ((millis / (1000 * 60)) % 60);
    int hours = (int) ((millis / (1000 * 60 * 60)) % 24);

    String ssh = seconds < 10 ? "0" + seconds : seconds + "";
    String smh = minutes < 10 ? "0" + minutes : minutes + "";
    String shh = hours < 10 ? "0" + hours : hours + "";

    return hours != 0 ? shh + ":" + smh + ":" + ssh : smh + ":" + ssh;
  }

  public SharedPreferences getSharedPreferences() {
    return mSharedPreferences;
  }

  public boolean isCrossfadeEnabled() {
    // Returns false when the key has never been stored.
    return getSharedPreferences().getBoolean(CROSSFADE_ENABLED, false);
  }

  public int getCrossfadeDuration() {
    // Returns 5 when the key has never been stored.
    return getSharedPreferences().getInt(CROSSFADE_DURATION, 5);
  }
}
