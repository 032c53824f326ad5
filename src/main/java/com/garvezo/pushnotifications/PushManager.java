/*
 * Keeps one process-wide push provider in a static field and tells the app when it is set. start
 * builds a OneSignal provider from the application context and wires it to the app's own callback
 * classes, which it finds by reflection under the app's package. It then initialises the provider
 * and publishes it through setPushProvider, which stores it and sends the ACTION_INITED local
 * broadcast. libraryInitialized and getPushProvider only read that field, so they give false and
 * null until a provider has been set.
 */
package com.garvezo.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garvezo.pushnotifications.callbacks.PushCallback;
import com.garvezo.pushnotifications.providers.OneSignalPushProvider;
import com.garvezo.pushnotifications.providers.PushProvider;

/**
 * Holds the push provider. The library counts as initialised once a provider is set.
 */
public class PushManager {

	/** Local broadcast sent when a provider is set. */
	public static final String ACTION_INITED = "com.digivents.pushmanager.inited";

	/**
	 * volatile, so a provider set on one thread is seen at once by readers on others; the getters
	 * take no lock.
	 */
	private static volatile PushProvider provider;

	public static boolean libraryInitialized() {
		return provider != null;
	}

	/** The provider, or null before one is set. */
	public static PushProvider getPushProvider() {
		return provider;
	}

	/**
	 * Starts the library for the app: a OneSignal provider whose arrivals and taps go to the app's
	 * callbacks <app package>.receivers.PushReceived and .PushOpened, then setPushProvider.
	 */
	public static synchronized void start(Context ctx) {
		final Context app = ctx.getApplicationContext();
		final PushProvider p = new OneSignalPushProvider(app, callback(app, "PushReceived"), callback(app, "PushOpened"));
		// initialize runs before the provider is published, so listeners of ACTION_INITED never
		// get one that is not yet initialised.
		p.initialize();
		setPushProvider(app, p);
	}

	/** The app's callback class of that name, or null when the app has none. */
	private static PushCallback callback(Context app, String name) {
		try {
			// For the package x.y this loads x.y.receivers.PushReceived, which needs an accessible
			// no-argument constructor; a missing class or constructor gives null after the
			// warning.
			return (PushCallback) Class.forName(app.getPackageName() + ".receivers." + name).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			Log.w("PUSH", "no callback " + name, e);
			return null;
		}
	}

	/** Sets the (initialised) provider and tells the app through the local broadcast ACTION_INITED. */
	public static void setPushProvider(Context ctx, PushProvider pushProvider) {
		provider = pushProvider;
		// A null provider clears the field without a broadcast, so the library reads as not
		// initialised again.
		if (pushProvider != null) {
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(ACTION_INITED));
		}
	}
}
