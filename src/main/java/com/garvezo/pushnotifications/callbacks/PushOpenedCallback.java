/*
 * Adapts PushCallback for taps: call hands the params unchanged to onPushOpened, which subclasses
 * implement.
 */
package com.garvezo.pushnotifications.callbacks;

/**
 * Called when the user opens (taps) a push.
 */
public abstract class PushOpenedCallback extends PushCallback {

	protected abstract void onPushOpened(PushCallback.PushCallbackParams params);

	@Override
	public void call(PushCallback.PushCallbackParams params) {
		onPushOpened(params);
	}
}
