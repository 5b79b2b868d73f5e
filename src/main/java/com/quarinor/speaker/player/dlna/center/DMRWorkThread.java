/*
 * Keeps the renderer engine's lifecycle on its own thread. Each pass of the loop checks for exit
 * and takes any pending restart request under the lock. It then stops a running engine if a
 * restart was asked for, tries to start the engine if it is not running, and waits until notified.
 * The wait has no timeout while the engine runs, and lasts RETRY_INTERVAL ms after a failed start.
 * Whatever ends the loop, the engine is stopped on the way out.
 */
package com.quarinor.speaker.player.dlna.center;

import android.content.Context;

import com.quarinor.speaker.player.dlna.jni.PlatinumJniProxy;
import com.quarinor.speaker.player.dlna.util.CommonLog;
import com.quarinor.speaker.player.dlna.util.LogFactory;

/**
 * Runs the renderer engine: starts it under the name and uuid of setParam, retries a failed start
 * when woken (or every RETRY_INTERVAL), restarts it on request and stops it on exit.
 */
public class DMRWorkThread extends Thread implements IBaseEngine {
    private static final CommonLog log = LogFactory.createLog();

    private static final long RETRY_INTERVAL = 3000;

    private String mFriendName = "";
    private String mUUID = "";
    /**
     * Volatile because the loop reads it outside the lock, and callers using IBaseEngine may start
     * or stop the engine from other threads.
     */
    private volatile boolean mStartSuccess = false;
    /**
     * The restart and exit flags are read and written only under this object's lock.
     */
    private boolean mRestart = false;
    private boolean mExit = false;

    public DMRWorkThread(Context context) {
        super("DMRWorkThread");
    }

    public synchronized void setParam(String friendName, String uuid) {
        mFriendName = friendName;
        mUUID = uuid;
    }

    public synchronized void awakeThread() {
        notifyAll();
    }

    public synchronized void exit() {
        mExit = true;
        notifyAll();
    }

    /** Asks the thread to stop and start the engine again, with the current name and uuid. */
    @Override
    public synchronized boolean restartEngine() {
        mRestart = true;
        notifyAll();
        return true;
    }

    @Override
    public void run() {
        log.i("DMRWorkThread run");
        while (true) {
            boolean restart;
            synchronized (this) {
                if (mExit) {
                    break;
                }
                // Taking the flag clears it, so several restartEngine calls made before the loop
                // looks merge into one restart.
                restart = mRestart;
                mRestart = false;
            }
            if (restart && mStartSuccess) {
                stopEngine();
            }
            if (!mStartSuccess) {
                startEngine();
            }
            synchronized (this) {
                // Checked again under the lock, so that an exit or restart requested while the
                // engine was starting skips the wait instead of being missed.
                if (!mExit && !mRestart) {
                    try {
                        // wait(0) blocks until a notify arrives; 3000 ms lets a failed start be
                        // retried without any wake-up.
                        wait(mStartSuccess ? 0 : RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop, but the engine is still stopped below.
                        break;
                    }
                }
            }
        }
        stopEngine();
        log.i("DMRWorkThread exit");
    }

    @Override
    public boolean startEngine() {
        String friendName;
        String uuid;
        synchronized (this) {
            friendName = mFriendName;
            uuid = mUUID;
        }
        // With no name, nothing starts and mStartSuccess stays false, so the loop retries every
        // RETRY_INTERVAL ms until setParam supplies one.
        if (friendName == null || friendName.isEmpty()) {
            return false;
        }
        int ret = PlatinumJniProxy.startMediaRender(friendName, uuid);
        // Only a return of 0 counts as running; any other code leaves the engine to be retried.
        mStartSuccess = ret == 0;
        log.i("startMediaRender name = " + friendName + ", uuid = " + uuid + ", ret = " + ret);
        return mStartSuccess;
    }

    @Override
    public boolean stopEngine() {
        // Calling this with no engine running does nothing, so the final stop in run is harmless
        // after a failed start.
        if (mStartSuccess) {
            PlatinumJniProxy.stopMediaRender();
            mStartSuccess = false;
            log.i("stopMediaRender");
        }
        return true;
    }
}
