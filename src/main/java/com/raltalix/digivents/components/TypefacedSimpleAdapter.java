/*
 * Lets SimpleAdapter bind the row, then walks the row's view tree. It sets the app's normal font,
 * and the row map's "color", on every TextView in it.
 */
package com.raltalix.digivents.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.raltalix.digivents.FontSettings;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows show their text in the app's typeface, and in the row's "color" (an
 * Integer colour) when the row has one.
 */
public class TypefacedSimpleAdapter extends SimpleAdapter {

	public TypefacedSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// getItem gives the row's map; a "color" that is missing or not an Integer sets no colour.
		Object color = ((Map<?, ?>) getItem(position)).get("color");
		apply(v, color instanceof Integer ? (Integer) color : null);
		return v;
	}

	private static void apply(View v, Integer color) {
		if (v instanceof TextView) {
			((TextView) v).setTypeface(FontSettings.getFontNormal());
			if (color != null)
				((TextView) v).setTextColor(color);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				apply(g.getChildAt(i), color);
		}
	}
}
