/*
 * Static entry points for the AirPlay receiver: each call forwards straight to the matching native
 * method in ShairportJNI and returns its int status.
 */
package com.quarinor.speaker.player.swig;

public class Shairport implements ShairportConstants {
    public static int start_airplay() {
        return ShairportJNI.start_airplay();
    }

    public static int stop_airplay() {
        return ShairportJNI.stop_airplay();
    }

    public static int set_airplay_hostname(String apname) {
        return ShairportJNI.set_airplay_hostname(apname);
    }

    public static int get_airplay_hostname(String apname) {
        return ShairportJNI.get_airplay_hostname(apname);
    }

    /**
     * Passes the wrapper's native pointer, or 0 for null, so native code fills the record that
     * metaData points to.
     */
    public static int get_metadata(MetaData_t metaData) {
        return ShairportJNI.get_metadata(MetaData_t.getCPtr(metaData), metaData);
    }

    public static int set_airplay_hwAddr(String hwAddrString) {
        return ShairportJNI.set_airplay_hwAddr(hwAddrString);
    }

    public static int set_airplay_port(String port) {
        return ShairportJNI.set_airplay_port(port);
    }

    /**
     * Hands native code the callback's pointer together with the Java object itself.
     */
    public static void setCallbackObject(Callback callback) {
        ShairportJNI.setCallbackObject(Callback.getCPtr(callback), callback);
    }
}
