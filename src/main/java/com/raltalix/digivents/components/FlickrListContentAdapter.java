/*
 * Shows photos described by a JSON array, one ImageView per entry. Each view is sized from the
 * display and shows a wait image; then the full photo URL is built from the entry's farm, server,
 * id and secret fields and loaded by ImageLoader, and the entry's title becomes the content
 * description.
 */
package com.raltalix.digivents.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter delle liste
 * 
 */

public class FlickrListContentAdapter extends BaseAdapter {
	private Context ctx;
	private JSONArray photos;

	public FlickrListContentAdapter(Context ctx, JSONArray photos) {
		super();
		this.ctx = ctx;
		this.photos = photos;
	}

	@Override
	public int getCount() {
		return photos.length();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView v = (ImageView) convertView;
		if (v == null) {
			ImageView iv = new ImageView(ctx);
			// New views get a box of one third of the display width by one sixth of its height,
			// e.g. 360 by 320 px on a 1080 by 1920 display; the context must be an Activity.
			Point p = Utility.getDisplaySize((Activity) ctx);
			iv.setMaxWidth(p.x / 3);
			iv.setMinimumWidth(p.x / 3);
			iv.setMaxHeight(p.y / 6);
			iv.setMinimumHeight(p.y / 6);
			iv.setAdjustViewBounds(false);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			v = iv;
		}
		// Reset on every call so a recycled view does not keep the previous photo while the new
		// one loads.
		v.setImageResource(R.drawable.wait);
		// Any failure, such as a missing field, leaves the wait image shown.
		try {
			JSONObject p = (JSONObject) getItem(position);

			String urlPhoto = "https://farm" + p.get("farm") + ".static.flickr.com/" + p.get("server") + "/"
					+ p.get("id") + "_" + p.get("secret") + "_b.jpg";
			String title = p.getString("title");
			v.setContentDescription(title);
			DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
					.build();
			ImageLoader.getInstance().displayImage(urlPhoto, v, options);
		} catch (Exception e) {
		}
		return v;
	}

	@Override
	public Object getItem(int position) {
		try {
			return photos.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null when the index is out of range or the entry is not an object.
		return null;
	}

	@Override
	public long getItemId(int position) {
		try {
			return photos.getJSONObject(position).getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 0 is returned when the entry or its id cannot be read.
		return 0;
	}
}
