/*
 * Collects stateless static helpers for the player. They build maps and do sinc math and MD5 hex
 * digests. Through the platform they check Wi-Fi, external storage, the system mode and the app
 * version, and they read system properties and the wlan0 MAC address file. getDeviceId caches its
 * property value, and the three MQTT topic builders put that cached id into their paths.
 */
package com.quarinor.speaker.player.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SysPrivateManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.quarinor.speaker.player.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Utils {

  /**
   * Takes alternating keys and values. For example, map("a","1","b","2") gives {a=1, b=2}, and a
   * repeated key keeps its last value. The assert only runs when assertions are enabled; otherwise
   * an odd count throws ArrayIndexOutOfBoundsException on kv[i+1]. The result cannot be modified.
   */
  public static Map<String,String> map(String... kv) {
    assert kv.length % 2 == 0;
    Map<String,String> m = new HashMap<>(kv.length / 2);
    for (int i = 0; i < kv.length; i += 2) {
      m.put(kv[i], kv[i+1]);
    }
    return Collections.unmodifiableMap(m);
  }

  /**
   * Computes the unnormalized sinc function sin(x)/x.
   */
  public static double sinc(double x) {
    // Returns the limit value 1 at zero, where sin(x)/x would be 0/0 and give NaN.
    if (x == 0) {
      return 1;
    }
    return Math.sin(x) / x;
  }

  /**
   * Computes the unnormalized sinc function sin(x)/x.
   */
  public static float sinc(float x) {
    if (x == 0) {
      return 1;
    }
    // Works out the sine in double precision and then narrows it to float before dividing.
    return (float)Math.sin(x) / x;
  }

  /**
   * Encodes str with the platform default charset; the hex string keeps its leading zeros (32
   * characters). A null str makes the caught exception path return null.
   */
  public static String getMD5( String str) {
    String reStr = null;
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(str.getBytes());
      // A signum of 1 keeps the 128-bit digest non-negative, so %032x prints plain hex with no
      // minus sign.
      BigInteger bigInt = new BigInteger(1, md5.digest());
      reStr = String.format("%032x", bigInt);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return reStr;
  }

  /**
   * check wifi connect status
   */
  public static boolean isWifiConnected(Context context) {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    // getNetworkInfo can return null, and that case counts as not connected.
    return (wifi == null ? false : wifi.isConnected());
  }

  /**
   * 获取当前版本信息
   *
   * @return 当前版本名称 or 提示无法获取版本信息
   */
  public static String getVersion(Context context) {

    String version;
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
      version = packageInfo.versionName;
    } catch (Exception e) {
      e.printStackTrace();
      // If the package lookup fails, a localized fallback string from resources is returned in
      // place of a version.
      version = context.getString(R.string.can_not_find_version_name);
    }
    return version;
  }

  /**
   * Determine if the user's device has external storage mounted
   */
  public static boolean hasSDCardMounted() {
    String state = Environment.getExternalStorageState();
    // Only the exact MEDIA_MOUNTED state counts, so a read-only mount or a removed card returns
    // false.
    if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
      return true;
    }

    return false;
  }

  /**
   * get system mode,normal or not
   * @return normal: true
   */
  public static boolean isSystemInNormalMode(Context context) {
    SysPrivateManager sysManager;
    sysManager = (SysPrivateManager) context.getSystemService("FXSystemPrivate");
    // mode 0 is the normal mode
    return sysManager.getSysMode() == 0;
  }

  public static String getBluetoothAddr() {
    return  SystemProperties.get("ro.bluetooth.addr", "");
  }

  /**
   * Holds the result of the first getDeviceId call for later calls. An empty property value is
   * cached as well, since "" is not null.
   */
  private static String sDeviceId;

  public static String getDeviceId() {
    if(sDeviceId==null) {
      sDeviceId = SystemProperties.get("ro.deviceid", "");
    }
    return sDeviceId;
  }

  public static String getDeviceVersion() {
    return SystemProperties.get("ro.build.version.incremental", "");
  }

  public static String getMacAddr (){
    String ret = "";
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
      String line;
      // Skips blank lines and keeps the first non-blank one, trimmed. If the file is empty or
      // unreadable, the result stays "".
      do{
        line = br.readLine();
        if(!TextUtils.isEmpty(line)) {
          ret = line.trim();
          break;
        }
      } while(line != null);
    } catch (IOException e){
      Log.e("Utils","getMacAddr: error,e=" + e.toString());
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          Log.e("Utils","getMacAddr: error,e=" + e.toString());
        }
      }
    }
    return ret;
  }

  /**
   * For device id "abc" this gives "device/abc/music/status/request". If the id is empty, the path
   * becomes "device//music/status/request".
   */
  public static String musicStatusRequestTopic() {
    return "device/" + getDeviceId() + "/music/status/request";
  }

  public static String musicStatusReportTopic() {
    return "device/" + getDeviceId() + "/music/status/report";
  }

  public static String musicReportConfigTopic() {
    return "device/" + getDeviceId() + "/music/report/config";
  }
}
