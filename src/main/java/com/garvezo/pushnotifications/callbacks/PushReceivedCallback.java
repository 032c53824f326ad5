/*
 * Adapts PushCallback for arrivals: call hands the params unchanged to onPushReceived for
 * subclasses.
 */
package com.garvezo.pushnotifications.callbacks;

/**
 * Called when a push arrives.
 */
public abstract class PushReceivedCallback extends PushCallback {

	protected abstract void onPushReceived(PushCallback.PushCallbackParams params);

	@Override
	public void call(PushCallback.PushCallbackParams params) {
		onPushReceived(params);
	}
}
