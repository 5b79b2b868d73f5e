/*
 * Process-wide, lazily created singleton that sends tasks to one single-threaded scheduled
 * executor, so tasks given to it never run at the same time and run in submission order, with
 * scheduled ones running by due time. Every instance method is synchronized. The four task methods
 * rebuild the executor when shutdown has cleared it, so a call after shutdown starts a fresh
 * thread rather than being rejected.
 */
package com.quarinor.speaker.player;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EchoExecutor {
	private static EchoExecutor mEchoExecutor;
	private ScheduledExecutorService mScheduledExecutorService;

	private EchoExecutor() {
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Static synchronization makes concurrent first callers share one instance instead of each
	 * creating its own executor.
	 */
	public static synchronized EchoExecutor getInstance() {
		if (mEchoExecutor == null) {
			mEchoExecutor = new EchoExecutor();
		}
		return mEchoExecutor;
	}

	public synchronized void execute(Runnable runnable) {
		if (mScheduledExecutorService == null) {
			mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			mScheduledExecutorService.execute(runnable);
		} else {
			mScheduledExecutorService.execute(runnable);
		}
	}

	public synchronized Future submit(Callable callable) {
		if (mScheduledExecutorService == null) {
			mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			return mScheduledExecutorService.submit(callable);
		} else {
			return mScheduledExecutorService.submit(callable);
		}
	}

	public synchronized ScheduledFuture schedule(Runnable runnable, long initialDelay, TimeUnit timeUnit) {
		if (mScheduledExecutorService == null) {
			mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			return mScheduledExecutorService.schedule(runnable, initialDelay, timeUnit);
		} else {
			return mScheduledExecutorService.schedule(runnable, initialDelay, timeUnit);
		}
	}

	/**
	 * The rate is counted between start times; with a single thread, a run that overruns delays
	 * the next run instead of overlapping it.
	 */
	public synchronized ScheduledFuture scheduleAtFixedRate(Runnable runnable, long initialDelay, long fixRate, TimeUnit timeUnit) {
		if (mScheduledExecutorService == null) {
			mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			return mScheduledExecutorService.scheduleAtFixedRate(runnable, initialDelay, fixRate, timeUnit);
		} else {
			return mScheduledExecutorService.scheduleAtFixedRate(runnable, initialDelay, fixRate, timeUnit);
		}
	}

	/**
	 * Standard shutdown stops new submissions, while already queued one-shot tasks still run;
	 * nulling the field lets the next task call build a new executor.
	 */
	public synchronized void shutdown() {
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdown();
			mScheduledExecutorService = null;
		}
	}
}
