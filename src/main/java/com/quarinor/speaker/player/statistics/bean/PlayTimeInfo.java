package com.quarinor.speaker.player.statistics.bean;

/**
 * Play time of the net player: type (1 music, item type 0; 2 other items) and the open
 * interval, which starts unset ("0").
 */
public class PlayTimeInfo {
    private int type;
    private final PlaytimeStatistics data = new PlaytimeStatistics();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public PlaytimeStatistics getData() {
        return data;
    }
}
