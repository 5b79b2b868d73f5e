/*
 * Event codes delivered by the native player, such as prepared, started, paused, stopped, error
 * and info, mapped to typesafe constants whose numbers come from ShairportJNI when this class
 * initializes. Building the first constant forces ShairportJNI to initialize too. Callers convert
 * incoming codes with swigToEnum and go back with swigValue.
 */
package com.quarinor.speaker.player.swig;

public final class media_event_type {
    public static final media_event_type MEDIA_BUFFERING_UPDATE = new media_event_type("MEDIA_BUFFERING_UPDATE", ShairportJNI.MEDIA_BUFFERING_UPDATE_get());
    public static final media_event_type MEDIA_ERROR = new media_event_type("MEDIA_ERROR", ShairportJNI.MEDIA_ERROR_get());
    public static final media_event_type MEDIA_INFO = new media_event_type("MEDIA_INFO", ShairportJNI.MEDIA_INFO_get());
    public static final media_event_type MEDIA_NOP = new media_event_type("MEDIA_NOP", ShairportJNI.MEDIA_NOP_get());
    public static final media_event_type MEDIA_PAUSED = new media_event_type("MEDIA_PAUSED", ShairportJNI.MEDIA_PAUSED_get());
    public static final media_event_type MEDIA_PLAYBACK_COMPLETE = new media_event_type("MEDIA_PLAYBACK_COMPLETE", ShairportJNI.MEDIA_PLAYBACK_COMPLETE_get());
    public static final media_event_type MEDIA_PREPARED = new media_event_type("MEDIA_PREPARED", ShairportJNI.MEDIA_PREPARED_get());
    public static final media_event_type MEDIA_STARTED = new media_event_type("MEDIA_STARTED", ShairportJNI.MEDIA_STARTED_get());
    public static final media_event_type MEDIA_STOPPED = new media_event_type("MEDIA_STOPPED", ShairportJNI.MEDIA_STOPPED_get());
    /**
     * Lookup table in the order the fast path expects; a constant sits at the index equal to its
     * value only if the native numbering follows this order.
     */
    private static media_event_type[] swigValues = new media_event_type[]{MEDIA_NOP, MEDIA_PREPARED, MEDIA_PLAYBACK_COMPLETE, MEDIA_BUFFERING_UPDATE, MEDIA_STARTED, MEDIA_PAUSED, MEDIA_STOPPED, MEDIA_ERROR, MEDIA_INFO};
    private static int swigNext = 0;
    private final String swigName;
    private final int swigValue;

    public final int swigValue() {
        return this.swigValue;
    }

    public String toString() {
        return this.swigName;
    }

    public static media_event_type swigToEnum(int swigValue) {
        // Negative or large values skip straight to the scan; with nine constants, a value of 40
        // fails the bounds check, then each entry is compared, and if none matches the call
        // throws.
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
        throw new IllegalArgumentException("No enum " + media_event_type.class + " with value " + swigValue);
    }

    private media_event_type(String swigName) {
        this.swigName = swigName;
        this.swigValue = swigNext;
        swigNext++;
    }

    /**
     * The only constructor the constants above use; it sets swigNext to one past this value, which
     * would wrap to Integer.MIN_VALUE for Integer.MAX_VALUE.
     */
    private media_event_type(String swigName, int swigValue) {
        this.swigName = swigName;
        this.swigValue = swigValue;
        swigNext = this.swigValue + 1;
    }

    private media_event_type(String swigName, media_event_type swigEnum) {
        this.swigName = swigName;
        this.swigValue = swigEnum.swigValue;
        swigNext = this.swigValue + 1;
    }
}
