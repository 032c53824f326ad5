package com.raltalix.digivents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the app.
 */
public class Utility {

	// =============================================================================================
	// Preferences (the app's default SharedPreferences)
	// =============================================================================================

	public static String loadUserPreference(Context ctx, String key) {
		return loadUserPreference(ctx, key, null);
	}

	public static String loadUserPreference(Context ctx, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, def);
	}

	/** A null value removes the key. */
	public static void saveUserPreference(Context ctx, String key, String value) {
		final SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		(value == null ? e.remove(key) : e.putString(key, value)).commit();
	}

	// =============================================================================================
	// Device and app
	// =============================================================================================

	private static final String PREF_DEVICE_ID = "__DEVICE_ID__";

	/** A stable id of this device: ANDROID_ID, or a random id kept in the preferences. */
	public static String getDeviceId(Context ctx) {
		String id = loadUserPreference(ctx, PREF_DEVICE_ID);
		if (id == null) {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.isEmpty()) {
				id = UUID.randomUUID().toString();
			}
			saveUserPreference(ctx, PREF_DEVICE_ID, id);
		}
		return id;
	}

	public static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	private static Point displaySize;

	/** Screen size in pixels; null gives the size found last (any thread). */
	public static Point getDisplaySize(Activity act) {
		if (act != null) {
			final Point p = new Point();
			act.getWindowManager().getDefaultDisplay().getSize(p);
			displaySize = p;
		} else if (displaySize == null) {
			final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			return new Point(dm.widthPixels, dm.heightPixels);
		}
		return new Point(displaySize);
	}

	// =============================================================================================
	// Remote images (cached on disk by IoUtils)
	// =============================================================================================

	/** The full URL of an image path of the server: absolute URLs stay, others go under BASE_URL. */
	public static String drawableUrl(String img) {
		if (img.toLowerCase().startsWith("http")) {
			return img;
		}
		return ApplicationData.BASE_URL + (img.startsWith("/") ? img.substring(1) : img);
	}

	/** kind: 1 = icon or button, 2 = background; both are the same file on the server. */
	public static String drawableUrl(String img, int kind) {
		return drawableUrl(img);
	}

	public static Drawable createDrawable(String img) throws Exception {
		return createDrawable(img, 0);
	}

	/** Fetches the image (from the cache when held) and returns it as a drawable. */
	public static Drawable createDrawable(String img, int kind) throws Exception {
		final byte[] buf = IoUtils.getFile(drawableUrl(img, kind));
		final Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
		if (bmp == null) {
			throw new Exception("Not an image: " + img);
		}
		return new BitmapDrawable(ApplicationData.APPLICATION == null ? null : ApplicationData.APPLICATION.getResources(), bmp);
	}

	// =============================================================================================
	// Data
	// =============================================================================================

	/** Push channels of the current state: the event, the user's groups and the user's chat. */
	public static String buildPushChannel() {
		String channels = "EVENT_" + ApplicationData.ID_EVENTO();
		final String groups = ApplicationData.GROUPS();
		if (groups != null) {
			for (String g : groups.split(",")) {
				if (g.trim().length() > 0) {
					channels += ",GROUP_" + g.trim();
				}
			}
		}
		if (ApplicationData.ID_USER() > 0) {
			channels += ",chat_" + ApplicationData.ID_USER();
		}
		return channels;
	}

	/** MIME type from the file name's extension. */
	public static String getContentType(String fileName) {
		final int dot = fileName.lastIndexOf('.');
		final String type = dot < 0 ? null
				: android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
		return type == null ? "application/octet-stream" : type;
	}

	/** The URL with name=value in its query, replacing another value of name. */
	public static String checkUrlParameters(String url, String name, String value) {
		final String n = Pattern.quote(name);
		if (Pattern.compile("[?&]" + n + "=").matcher(url).find()) {
			return url.replaceAll("([?&]" + n + "=)[^&#]*", "$1" + Matcher.quoteReplacement(value));
		}
		return url + (url.contains("?") ? "&" : "?") + name + "=" + value;
	}

	/** The object's field TOOLBAR_POSITION ("top", "bottom" or "none"); "bottom" when absent. */
	public static String getHtmlToolbarPositionFromObjKeySet(Map<String, Object> obj) {
		return objValue(obj, "TOOLBAR_POSITION", "bottom");
	}

	/** The object's field BACK_BUTTON_VISIBLE ("S" shows the back button); "S" when absent. */
	public static String getBackButtonVisibleFromObjKeySet(Map<String, Object> obj) {
		return objValue(obj, "BACK_BUTTON_VISIBLE", "S");
	}

	private static String objValue(Map<String, Object> obj, String name, String def) {
		for (String key : obj.keySet()) {
			if (key.equalsIgnoreCase(name) && obj.get(key) != null && obj.get(key).toString().trim().length() > 0) {
				return obj.get(key).toString().trim();
			}
		}
		return def;
	}

	// =============================================================================================
	// Dates
	// =============================================================================================

	/** The year of the date; 0 for null. */
	public static int dammiAnno(Date d) {
		return d == null ? 0 : calendar(d).get(Calendar.YEAR);
	}

	public static int dammiGiorno(Date d) {
		return calendar(d).get(Calendar.DAY_OF_MONTH);
	}

	/** The same day at 00:00:00.000. */
	public static Date truncDate(Date d) {
		final Calendar c = calendar(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static Calendar calendar(Date d) {
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}
}
