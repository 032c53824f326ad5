/*
 * Both constructors set the icon typeface, which getFontAwesome loads from the assets on first use
 * and then keeps in a static field shared with ButtonAwesome.
 */
package com.raltalix.digivents.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the FontAwesome typeface, so that its text (an R.string.fa_* glyph) shows
 * as an icon.
 */
public class TextAwesome extends TextView {
	private static Typeface fontAwesome;

	public TextAwesome(Context context) {
		super(context);
		setTypeface(getFontAwesome(context));
	}

	public TextAwesome(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(getFontAwesome(context));
	}

	/** The FontAwesome typeface from the assets, loaded once; ButtonAwesome uses it too. */
	static synchronized Typeface getFontAwesome(Context context) {
		// Synchronized so two first calls on different threads load the asset once; the context of
		// later calls is not used.
		if (fontAwesome == null)
			fontAwesome = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
		return fontAwesome;
	}
}
