/*
 * Error codes as a typesafe class whose constants take their numeric values from the native
 * library at class initialization. swigToEnum turns a native code back into the matching constant,
 * and swigValue gives the number to pass down.
 */
package com.quarinor.speaker.player.swig;

public final class media_error_type {
    public static final media_error_type MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = new media_error_type("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK", ShairportJNI.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK_get());
    public static final media_error_type MEDIA_ERROR_SERVER_DIED = new media_error_type("MEDIA_ERROR_SERVER_DIED", ShairportJNI.MEDIA_ERROR_SERVER_DIED_get());
    public static final media_error_type MEDIA_ERROR_UNKNOWN = new media_error_type("MEDIA_ERROR_UNKNOWN", ShairportJNI.MEDIA_ERROR_UNKNOWN_get());
    private static media_error_type[] swigValues = new media_error_type[]{MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_SERVER_DIED, MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK};
    /**
     * Initialized after the constants above are built, so it ends up 0 whatever their constructors
     * stored.
     */
    private static int swigNext = 0;
    private final String swigName;
    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public String toString() {
        return this.swigName;
    }

    /**
     * Tries the array slot equal to the value first and, if that slot holds a different value,
     * scans every constant; for example, if the native values were 0, 1 and 2 in array order, 2
     * hits the fast path, while a value held by no constant throws IllegalArgumentException.
     */
    public static media_error_type swigToEnum(int swigValue) {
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
        throw new IllegalArgumentException("No enum " + media_error_type.class + " with value " + swigValue);
    }

    private media_error_type(String swigName) {
        this.swigName = swigName;
        this.swigValue = swigNext;
        swigNext++;
    }

    private media_error_type(String swigName, int swigValue) {
        this.swigName = swigName;
        this.swigValue = swigValue;
        swigNext = this.swigValue + 1;
    }

    private media_error_type(String swigName, media_error_type swigEnum) {
        this.swigName = swigName;
        this.swigValue = swigEnum.swigValue;
        swigNext = this.swigValue + 1;
    }
}
