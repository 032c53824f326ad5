/*
 * Runs once per process before any other component. It stores the Application in
 * ApplicationData.APPLICATION, which FontSettings and Utility use as their context, then
 * initialises the image loader with default settings and starts push.
 */
package com.raltalix.digivents;

import android.app.Application;

import com.garvezo.pushnotifications.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.raltalix.digivents.dto.ApplicationData;

/**
 * The app: sets up the image loader and starts the push library, whose "inited" broadcast the
 * splash waits for.
 */
public class EventApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationData.APPLICATION = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		PushManager.start(this);
	}
}
