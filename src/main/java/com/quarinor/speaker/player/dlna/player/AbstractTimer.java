/*
 * Sends a repeating message on a handler's thread. setHandler must come first, because startTimer
 * does nothing without it. Each tick sends the message and then schedules the next one on a second
 * handler bound to the same Looper, so removing callbacks there cancels only the timer's own tick.
 * mRunning is checked under the lock, so stopTimer also stops a tick that was already dequeued.
 */
package com.quarinor.speaker.player.dlna.player;

import android.content.Context;
import android.os.Handler;

/**
 * While started, sends the message set by setHandler to its handler every mTimeInterval ms, on
 * that handler's thread.
 */
public abstract class AbstractTimer {
    protected final Context mContext;
    protected long mTimeInterval;
    private Handler mHandler;
    private Handler mTickHandler;
    private int mMsgId;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            synchronized (AbstractTimer.this) {
                // A tick that was already running when stopTimer cleared the flag neither sends a
                // message nor schedules another tick.
                if (mRunning) {
                    mHandler.sendEmptyMessage(mMsgId);
                    mTickHandler.postDelayed(this, mTimeInterval);
                }
            }
        }
    };

    public AbstractTimer(Context context, long timeInterval) {
        mContext = context;
        mTimeInterval = timeInterval;
    }

    public synchronized void setHandler(Handler handler, int msgId) {
        mHandler = handler;
        mMsgId = msgId;
        mTickHandler = new Handler(handler.getLooper());
    }

    /** Starts ticking, or restarts the interval if already started. */
    public synchronized void startTimer() {
        if (mTickHandler != null) {
            mRunning = true;
            // Removing the pending tick before posting keeps a single tick chain; the first
            // message comes one full interval after the call.
            mTickHandler.removeCallbacks(mTick);
            mTickHandler.postDelayed(mTick, mTimeInterval);
        }
    }

    public synchronized void stopTimer() {
        mRunning = false;
        if (mTickHandler != null) {
            mTickHandler.removeCallbacks(mTick);
        }
    }
}
