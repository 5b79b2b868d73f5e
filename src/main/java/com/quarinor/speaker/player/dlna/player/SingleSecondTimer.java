package com.quarinor.speaker.player.dlna.player;

import android.content.Context;

/** A timer that ticks once a second. */
public class SingleSecondTimer extends AbstractTimer {
    public SingleSecondTimer(Context context) {
        super(context, 1000);
    }
}
