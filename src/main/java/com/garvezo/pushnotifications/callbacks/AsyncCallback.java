/*
 * Delivers the outcome of background work to the main thread: a worker calls notifyComplete or
 * notifyError, and each posts a Runnable to a Handler on the main Looper that then calls done or
 * error.
 */
package com.garvezo.pushnotifications.callbacks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Result of an asynchronous provider call. notifyComplete and notifyError, called from worker
 * threads, deliver done and error on the main thread.
 */
public abstract class AsyncCallback<T> {

	public abstract void done(T result);

	public void error(Exception e) {
		Log.e("PUSH", "async call failed", e);
	}

	public void notifyComplete(final T result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				done(result);
			}
		});
	}

	public void notifyError(final Exception e) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				error(e);
			}
		});
	}
}
