package com.garvezo.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.providers.PushProvider;

/**
 * Holds the push provider. The library counts as initialised once a provider is set.
 */
public class PushManager {

	/** Local broadcast sent when a provider is set. */
	public static final String ACTION_INITED = "com.digivents.pushmanager.inited";

	private static volatile PushProvider provider;

	public static boolean libraryInitialized() {
		return provider != null;
	}

	/** The provider, or null before one is set. */
	public static PushProvider getPushProvider() {
		return provider;
	}

	/** Starts push for the current event. */
	public static void start(Context ctx) {
		// filled by the push provider
	}

	/** Sets the (initialised) provider and tells the app through the local broadcast ACTION_INITED. */
	public static void setPushProvider(Context ctx, PushProvider pushProvider) {
		provider = pushProvider;
		if (pushProvider != null) {
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(ACTION_INITED));
		}
	}
}
