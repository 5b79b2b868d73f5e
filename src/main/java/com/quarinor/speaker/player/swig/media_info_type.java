/*
 * Info subcodes, including client connect and disconnect, buffering start and end, bandwidth,
 * metadata update and volume configuration, as typesafe constants valued by native getters at
 * class load. swigToEnum maps an incoming native code to a constant and throws for any code no
 * constant holds, so a native code with no matching constant here makes the lookup fail.
 */
package com.quarinor.speaker.player.swig;

public final class media_info_type {
    public static final media_info_type MEDIA_INFO_BUFFERING_END = new media_info_type("MEDIA_INFO_BUFFERING_END", ShairportJNI.MEDIA_INFO_BUFFERING_END_get());
    public static final media_info_type MEDIA_INFO_BUFFERING_START = new media_info_type("MEDIA_INFO_BUFFERING_START", ShairportJNI.MEDIA_INFO_BUFFERING_START_get());
    public static final media_info_type MEDIA_INFO_CLIENT_CONNECTED = new media_info_type("MEDIA_INFO_CLIENT_CONNECTED", ShairportJNI.MEDIA_INFO_CLIENT_CONNECTED_get());
    public static final media_info_type MEDIA_INFO_CLIENT_DISCONNECTED = new media_info_type("MEDIA_INFO_CLIENT_DISCONNECTED", ShairportJNI.MEDIA_INFO_CLIENT_DISCONNECTED_get());
    public static final media_info_type MEDIA_INFO_METADATA_UPDATE = new media_info_type("MEDIA_INFO_METADATA_UPDATE", ShairportJNI.MEDIA_INFO_METADATA_UPDATE_get());
    public static final media_info_type MEDIA_INFO_NETWORK_BANDWIDTH = new media_info_type("MEDIA_INFO_NETWORK_BANDWIDTH", ShairportJNI.MEDIA_INFO_NETWORK_BANDWIDTH_get());
    public static final media_info_type MEDIA_INFO_UNKNOWN = new media_info_type("MEDIA_INFO_UNKNOWN", ShairportJNI.MEDIA_INFO_UNKNOWN_get());
    public static final media_info_type MEDIA_INFO_VOLUME_CONFIG = new media_info_type("MEDIA_INFO_VOLUME_CONFIG", ShairportJNI.MEDIA_INFO_VOLUME_CONFIG_get());
    /**
     * Array position serves as a guess for the value; a mismatch only costs a scan of eight
     * entries.
     */
    private static media_info_type[] swigValues = new media_info_type[]{MEDIA_INFO_UNKNOWN, MEDIA_INFO_CLIENT_CONNECTED, MEDIA_INFO_CLIENT_DISCONNECTED, MEDIA_INFO_BUFFERING_START, MEDIA_INFO_BUFFERING_END, MEDIA_INFO_NETWORK_BANDWIDTH, MEDIA_INFO_METADATA_UPDATE, MEDIA_INFO_VOLUME_CONFIG};
    private static int swigNext = 0;
    private final String swigName;
    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public String toString() {
        return this.swigName;
    }

    public static media_info_type swigToEnum(int swigValue) {
        // Checks bounds before indexing, so a negative or out-of-range value never raises
        // ArrayIndexOutOfBoundsException and ends, if unmatched, in the IllegalArgumentException
        // below.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        }
        int i = 0;
        while (i < swigValues.length) {
            if (swigValues[i].swigValue != swigValue) {
                i++;
            } else {
                return swigValues[i];
            }
        }
        throw new IllegalArgumentException("No enum " + media_info_type.class + " with value " + swigValue);
    }

    /**
     * Assigns the current counter value and advances it; none of the constants above are built
     * this way.
     */
    private media_info_type(String swigName) {
        this.swigName = swigName;
        this.swigValue = swigNext;
        swigNext++;
    }

    private media_info_type(String swigName, int swigValue) {
        this.swigName = swigName;
        this.swigValue = swigValue;
        swigNext = this.swigValue + 1;
    }

    /**
     * Gives a constant the same number as an existing one, so two names can share a value; the
     * scan in swigToEnum then returns whichever comes first in the array.
     */
    private media_info_type(String swigName, media_info_type swigEnum) {
        this.swigName = swigName;
        this.swigValue = swigEnum.swigValue;
        swigNext = this.swigValue + 1;
    }
}
