/*
 * Creates the typeface lazily on the first request and reuses it; synchronized, so concurrent
 * first calls create it only once. ApplicationData.APPLICATION must already be set, as
 * EventApplication.onCreate does.
 */
package com.raltalix.digivents;

import android.graphics.Typeface;

import com.raltalix.digivents.dto.ApplicationData;

/**
 * The app's typeface: Helvetica.ttf from the assets, loaded once through the application context.
 */
public class FontSettings {
	private static Typeface fontNormal;

	public static synchronized Typeface getFontNormal() {
		if (fontNormal == null)
			fontNormal = Typeface.createFromAsset(ApplicationData.APPLICATION.getAssets(), "Helvetica.ttf");
		return fontNormal;
	}
}
