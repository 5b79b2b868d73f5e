/*
 * Lazily created singleton that owns one Android HandlerThread and a Handler on its looper, so
 * posted work runs in order on that single thread. execute posts a Runnable, and the submit
 * overloads post a FutureTask, wrapping a Callable if needed, and return it so callers can wait
 * for or cancel the result. Every instance method is synchronized, and getLooper, execute and both
 * submits restart the thread if shutdown has quit it.
 */
package com.quarinor.speaker.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class EchoThread {
	private static EchoThread mEchoThread;
	private HandlerThread mHandlerThread;
	private Handler mThreadHandler;

	private EchoThread() {
		mHandlerThread = new HandlerThread(EchoThread.class.getSimpleName());
		mHandlerThread.start();
		mThreadHandler = new Handler(mHandlerThread.getLooper());
	}

	public static synchronized EchoThread getInstance() {
		if (mEchoThread == null) {
			mEchoThread = new EchoThread();
		}
		return mEchoThread;
	}

	public synchronized Looper getLooper() {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread(EchoThread.class.getSimpleName());
			mHandlerThread.start();
			mThreadHandler = new Handler(mHandlerThread.getLooper());
		}
		return mHandlerThread.getLooper();
	}

	public synchronized void execute(Runnable runnable) {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread(EchoThread.class.getSimpleName());
			mHandlerThread.start();
			mThreadHandler = new Handler(mHandlerThread.getLooper());
		}
		mThreadHandler.post(runnable);
	}

	/**
	 * The caller's own FutureTask is posted unchanged and returned, so it and the returned Future
	 * are the same object.
	 */
	public synchronized <T> Future<T> submit(FutureTask<T> futureTask) {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread(EchoThread.class.getSimpleName());
			mHandlerThread.start();
			mThreadHandler = new Handler(mHandlerThread.getLooper());
		}
		mThreadHandler.post(futureTask);
		return futureTask;
	}

	public synchronized <T> Future<T> submit(Callable<T> callable) {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread(EchoThread.class.getSimpleName());
			mHandlerThread.start();
			mThreadHandler = new Handler(mHandlerThread.getLooper());
		}
		FutureTask<T> futureTask = new FutureTask<T>(callable);
		mThreadHandler.post(futureTask);
		return futureTask;
	}

	public synchronized void shutdown() {
		if (mHandlerThread != null) {
			// HandlerThread.quit drops messages still queued, so tasks posted but not yet run
			// never run and their futures never complete.
			mHandlerThread.quit();
		}
		mHandlerThread = null;
		mThreadHandler = null;
	}
}
