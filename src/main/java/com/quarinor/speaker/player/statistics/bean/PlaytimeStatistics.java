package com.quarinor.speaker.player.statistics.bean;

/**
 * One play interval: begin and end as epoch milliseconds in text; "0" means not set.
 */
public class PlaytimeStatistics {
    private String begin = "0";
    private String end = "0";

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
