/*
 * Only the layout-inflation constructor exists, so it is built from XML; the typeface comes from
 * TextAwesome's shared cache.
 */
package com.raltalix.digivents.fontawesome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button drawn with the FontAwesome typeface, so that its text (an R.string.fa_* glyph) shows as
 * an icon.
 */
public class ButtonAwesome extends Button {

	public ButtonAwesome(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TextAwesome.getFontAwesome(context));
	}
}
