/*
 * Relays playback commands to at most one listener kept in a static field, running each call as a
 * task on EchoExecutor rather than on the caller's thread. register and unregister set and clear
 * that field, and every send method reads it only when its task runs, so commands whose tasks run
 * while no listener is set are silently dropped. Only the position query waits for its task and
 * returns a value.
 */
package com.quarinor.speaker.player.dlna.center;

import android.content.Context;

import com.quarinor.speaker.player.EchoExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class MediaControlProcessor {
    /**
     * Static, so registering through any instance replaces the listener seen by all the static
     * send methods.
     */
    private static IMediaControlListener mIMediaControlListener;

    public interface IMediaControlListener {

        void onPlayCommand(DlnaMediaModel mediaInfo);

        void onStartCommand();

        void onPauseCommand();

        void onStopCommand();

        void onSeekCommand(int seekPos);

        int onGetPositionCommand();
    }

    public void register(IMediaControlListener listener) {
        mIMediaControlListener = listener;
    }

    public void unregister() {
        mIMediaControlListener = null;
    }

    public static void sendPlayBrocast(Context context, final DlnaMediaModel mediaInfo) {

        EchoExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Reading the field once into a local means the null check and the call use the
                // same reference even if unregister runs in between.
                IMediaControlListener listener = mIMediaControlListener;
                if (listener != null) {
                    listener.onPlayCommand(mediaInfo);
                }
            }
        });
    }

    public static void sendStartBrocast(Context context) {

        EchoExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                IMediaControlListener listener = mIMediaControlListener;
                if (listener != null) {
                    listener.onStartCommand();
                }
            }
        });
    }

    public static void sendPauseBrocast(Context context) {

        EchoExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                IMediaControlListener listener = mIMediaControlListener;
                if (listener != null) {
                    listener.onPauseCommand();
                }
            }
        });
    }

    public static void sendStopBorocast(Context context) {

        EchoExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                IMediaControlListener listener = mIMediaControlListener;
                if (listener != null) {
                    listener.onStopCommand();
                }
            }
        });
    }

    public static void sendSeekBrocast(Context context, final int seekPos) {

        EchoExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                IMediaControlListener listener = mIMediaControlListener;
                if (listener != null) {
                    listener.onSeekCommand(seekPos);
                }
            }
        });
    }

    public static int sendGetPositionBrocast(Context context) {
        int position = 0;
        // Builds the position query as a Callable so the listener's answer can be returned through
        // a Future.
        Callable<Integer> callable = new Callable<Integer>() {
            @Override
            public Integer call() {
                int position = 0;
                IMediaControlListener listener = mIMediaControlListener;
                if (listener != null) {
                    position = listener.onGetPositionCommand();
                }
                return position;
            }
        };
        // Blocks the caller until the task finishes, with no timeout.
        Future<Integer> future = EchoExecutor.getInstance().submit(callable);
        try {
            // Any failure, including interruption, is printed and leaves the default of 0, which
            // matches the no-listener result.
            position = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }
}
