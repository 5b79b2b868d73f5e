/*
 * Stand-in for the EasyDLNA client library's DMRClient, which on a device connects the app to the
 * EasyDLNA media-renderer service. Here the renderer service is in-process: startDMR brings it up
 * for one callback, a control point (the host) reaches that callback through running(), and
 * setStatus keeps the state that the renderer would publish to control points.
 */
package com.easydlna.dlna.dlnaclient;

import android.content.Context;

public class DMRClient {

    /** The renderer's requests to the app, and the service's own status (0 up, 1 down, 2 error). */
    public interface DMRCallback {
        void DMRServiceStatusNotify(int status);

        int SetDataSource(String uri);

        int Play();

        int Pause();

        int Stop();

        int Seek(int seconds);

        int GetPosition();
    }

    private static volatile DMRClient sRunning;

    private final Context mContext;
    private volatile DMRCallback mCallback;
    private volatile boolean mAnnounced;
    private final PlayingState mStatus = new PlayingState();

    public DMRClient(Context context) {
        mContext = context;
    }

    /** The renderer that is up, or null: what a control point on the network would find. */
    public static DMRClient running() {
        return sRunning;
    }

    public void startDMR(DMRCallback callback) {
        mCallback = callback;
        sRunning = this;
        callback.DMRServiceStatusNotify(0);
    }

    public void sendDMRBroadcast() {
        mAnnounced = mCallback != null;
    }

    public void stopDMR() {
        DMRCallback callback = mCallback;
        mCallback = null;
        mAnnounced = false;
        if (sRunning == this) {
            sRunning = null;
        }
        if (callback != null) {
            callback.DMRServiceStatusNotify(1);
        }
    }

    public void setStatus(PlayingState state) {
        synchronized (mStatus) {
            mStatus.state = state.state;
            mStatus.status = state.status;
            mStatus.avtUri = state.avtUri;
            mStatus.duration = state.duration;
        }
    }

    public DMRCallback getCallback() {
        return mCallback;
    }

    public boolean isAnnounced() {
        return mAnnounced;
    }

    /** A copy of the state last published. */
    public PlayingState getStatus() {
        PlayingState copy = new PlayingState();
        synchronized (mStatus) {
            copy.state = mStatus.state;
            copy.status = mStatus.status;
            copy.avtUri = mStatus.avtUri;
            copy.duration = mStatus.duration;
        }
        return copy;
    }
}
