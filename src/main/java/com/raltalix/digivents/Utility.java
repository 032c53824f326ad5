/*
 * Stateless static helpers used across the app, grouped by section: string preferences in the
 * default SharedPreferences, device and display facts, dialogs, colours and fonts, object lists
 * and the QR code, device calendar events, server image URLs and drawables, push channel strings,
 * and URL and date helpers. The only state they share is the cached display size and density.
 * Several helpers read the current event and user from ApplicationData, so their results change
 * with those. The UI helpers expect the UI thread, except buildObjectList, which posts its own
 * work.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvezo.pushnotifications.PushManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltalix.digivents.activities.BeaconLoginStatusActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.Statistica;
import com.raltalix.digivents.dto.Utente;
import com.raltalix.digivents.fontawesome.ButtonAwesome;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.UpdateManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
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
		// No default: a missing key gives null, which getDeviceId takes to mean the id is not yet
		// created.
		return loadUserPreference(ctx, key, null);
	}

	public static String loadUserPreference(Context ctx, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, def);
	}

	/** A null value removes the key. */
	public static void saveUserPreference(Context ctx, String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns.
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
		// Created on the first call and stored, so later calls return the same value without
		// asking the system again.
		if (id == null) {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null or empty ANDROID_ID falls back to a random UUID, which then stays as this
			// device's id.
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

	/**
	 * Cached by the last call that had an activity; volatile, so calls without one on other
	 * threads see it.
	 */
	private static volatile Point displaySize;

	/** Screen size in pixels; null gives the size found last (any thread). */
	public static Point getDisplaySize(Activity act) {
		// With an activity the size is measured and cached. Without one and with no cache, the
		// system metrics are returned but not cached.
		if (act != null) {
			final Point p = new Point();
			act.getWindowManager().getDefaultDisplay().getSize(p);
			displaySize = p;
		} else if (displaySize == null) {
			final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			return new Point(dm.widthPixels, dm.heightPixels);
		}
		// Returns a copy, so callers cannot change the cached Point.
		return new Point(displaySize);
	}

	private static volatile float density;

	/** Display density (dp to px); null gives the density found last (any thread). */
	public static float getDensity(Activity act) {
		if (act != null) {
			density = act.getResources().getDisplayMetrics().density;
		} else if (density == 0) {
			return Resources.getSystem().getDisplayMetrics().density;
		}
		return density;
	}

	/** True when the event asks for the update check (CHECK_UPDATE), which then runs. */
	public static boolean isChekUpdate(Activity act) {
		// Asking runs the check as a side effect.
		if (ConfigConstants.CHECK_UPDATE) {
			UpdateManager.getInstance(act).checkForUpdate();
		}
		return ConfigConstants.CHECK_UPDATE;
	}

	/** Keeps the current event's push keys in the preferences and starts push for it. */
	public static void inizializeParse(Context ctx) {
		final Evento e = ApplicationData.getEvento();
		if (e != null) {
			// The keys are saved only when an event is loaded; push starts either way.
			saveUserPreference(ctx, "PARSE_APP_KEY", e.getParseAppKey());
			saveUserPreference(ctx, "PARSE_CLIENT_KEY", e.getParseClientKey());
		}
		// Each call to PushManager.start creates and initialises a new provider and replaces the
		// stored one.
		PushManager.start(ctx);
	}

	/** Removes a system notification of the app. */
	public static void deleteNotification(int notificationId) {
		((NotificationManager) ApplicationData.APPLICATION.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}

	/** True when all permissions are granted; else asks for the missing ones (answer in onRequestPermissionsResult). */
	public static boolean checkPermissions(Activity act, int requestCode, String... perms) {
		// Collects only the permissions not yet granted; when none are missing, no request is made
		// and true comes back at once.
		final List<String> missing = new ArrayList<String>();
		for (String p : perms) {
			if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(act, missing.toArray(new String[0]), requestCode);
		}
		return missing.isEmpty();
	}

	// =============================================================================================
	// Dialogs and toasts (call them on the UI thread)
	// =============================================================================================

	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	public static void showAlert(Activity act, int msgRes) {
		showAlert(act, act.getString(msgRes));
	}

	public static void showAlert(Activity act, String msg) {
		showAlert(act, msg, null);
	}

	/** An alert titled with the app's name; ok (may be null) runs on OK. */
	public static void showAlert(Activity act, int msgRes, DialogInterface.OnClickListener ok) {
		showAlert(act, act.getString(msgRes), ok);
	}

	/**
	 * A null ok just closes the dialog on OK.
	 */
	private static void showAlert(Activity act, String msg, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(act).setTitle(R.string.app_name).setMessage(msg)
				.setPositiveButton(android.R.string.ok, ok).show();
	}

	/** Shows and returns a "please wait" dialog. */
	public static ProgressDialog showWaitDialog(Activity act, boolean indeterminate) {
		return ProgressDialog.show(act, act.getString(R.string.app_name), act.getString(R.string.please_wait), indeterminate);
	}

	/** A question (with the view, if not null, as its input) answered by OK or Cancel; one of the two always runs. */
	public static void showInputDialog(Context ctx, int msgRes, View view,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		// setCancelable(false) is what keeps that true: back and touches outside the dialog do
		// nothing.
		new AlertDialog.Builder(ctx).setTitle(R.string.app_name).setMessage(msgRes).setView(view).setCancelable(false)
				.setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, cancel).show();
	}

	// =============================================================================================
	// Colours and fonts
	// =============================================================================================

	/** The colour with the given alpha (0..255). */
	public static int aggiungiAlfa(int color, int alpha) {
		// Alpha replaces the top byte: 0xFF336699 with alpha 127 gives 0x7F336699. alpha must stay
		// within 0..255, since larger values lose their high bits in the shift.
		return (alpha << 24) | (color & 0x00FFFFFF);
	}

	/** Cell background: the event's BgCellColor (else colore), half transparent. */
	public static int creaColoreCelle(int colore) {
		// fattore 1 gives alpha 127, about half.
		return creaColoreCelle(colore, 1f);
	}

	/** As creaColoreCelle(colore), fainter by fattore (read rows use 1.2). */
	public static int creaColoreCelle(int colore, float fattore) {
		final Evento e = ApplicationData.getEvento();
		// An empty BgCellColor uses colore, and a non-empty one that Color.parseColor cannot read
		// throws IllegalArgumentException. Alpha is round(127 / fattore), so 1.2 gives 106.
		return aggiungiAlfa(e == null || e.getBgCellColor().isEmpty() ? colore : Color.parseColor(e.getBgCellColor()),
				Math.round(127 / fattore));
	}

	/** Background of an object's boxes: the event's BgTextColor (else colore), half transparent. */
	public static int creaColoreCelleOggetto(int colore) {
		final Evento e = ApplicationData.getEvento();
		// The same rule as creaColoreCelle, with BgTextColor and a fixed alpha of 127.
		return aggiungiAlfa(e == null || e.getBgTextColor().isEmpty() ? colore : Color.parseColor(e.getBgTextColor()), 127);
	}

	/** Text colour, and the hint's at half alpha. */
	public static void setTextViewColor(TextView tv, int color) {
		tv.setTextColor(color);
		tv.setHintTextColor(aggiungiAlfa(color, 127));
	}

	/** setTextViewColor on every TextView in the group. */
	public static void setViewGroupTextColor(ViewGroup vg, int color) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			final View v = vg.getChildAt(i);
			if (v instanceof TextView) {
				setTextViewColor((TextView) v, color);
			} else if (v instanceof ViewGroup) {
				// Recurses into nested groups, so every TextView at any depth gets the colour.
				setViewGroupTextColor((ViewGroup) v, color);
			}
		}
	}

	/** The app's typeface on every TextView under root, except the FontAwesome icons. */
	public static void setAppFont(ViewGroup root, Context ctx) {
		for (int i = 0; i < root.getChildCount(); i++) {
			final View v = root.getChildAt(i);
			// Checked first, so these icon views, and anything inside them, never get the app
			// typeface.
			if (v instanceof TextAwesome || v instanceof ButtonAwesome) {
				continue;
			}
			if (v instanceof TextView) {
				setTextViewTypeface((TextView) v);
			} else if (v instanceof ViewGroup) {
				setAppFont((ViewGroup) v, ctx);
			}
		}
	}

	/** The app's typeface, keeping the view's bold/italic style. */
	public static void setTextViewTypeface(TextView tv) {
		final Typeface t = tv.getTypeface();
		// A view with no typeface falls back to NORMAL; otherwise its bold or italic style is
		// asked of the new typeface.
		tv.setTypeface(FontSettings.getFontNormal(), t == null ? Typeface.NORMAL : t.getStyle());
	}

	// =============================================================================================
	// Screens
	// =============================================================================================

	/**
	 * Fills container with one row per object (its title fields), each opening the object and
	 * recording the visit against the type idStat. Callable from any thread: the rows are added on
	 * the UI thread. The two flags are not used.
	 */
	public static void buildObjectList(final Activity act, final LinearLayout container,
			final List<Map<String, Object>> oggetti, final Long idStat, boolean flag1, boolean flag2) {
		// runOnUiThread runs the block at once when already on the UI thread, else posts it.
		act.runOnUiThread(new Runnable() {
			public void run() {
				// 5 dp in pixels; calling getDensity(act) also refreshes the cached density.
				final int margin = (int) (5 * getDensity(act));
				for (final Map<String, Object> o : oggetti) {
					// Null entries are skipped; the rest become rows in list order.
					if (o == null) {
						continue;
					}
					// The container is passed only for layout params and the row is not attached;
					// addView attaches it below.
					final View row = LayoutInflater.from(act).inflate(R.layout.com_raltalix_simple_row_layout, container, false);
					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(margin, margin, margin, margin);
					row.setLayoutParams(lp);
					final GradientDrawable gd = new GradientDrawable();
					gd.setCornerRadius(7 * getDensity(act));
					// Rounded 7 dp corners over the event's half-transparent cell colour.
					gd.setColor(creaColoreCelle(Color.WHITE));
					row.setBackgroundDrawable(gd);
					((TextView) row.findViewById(R.id.tvSimpleDescrizione)).setText(titolo(o));
					row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Id must be a Long in the map; any other type, or no value, throws
							// when the row is tapped.
							final long id = (Long) o.get("Id");
							StatsManager.getInstance().addStats(new Statistica(act, id, StatsManager.StatsType.MODULO,
									idStat == null ? 0 : idStat, StatsManager.StatsType.LIST));
							act.startActivity(new Intent(act, OggettoActivity.class)
									.putExtra("IdOggetto", id));
						}
					});
					container.addView(row);
				}
			}
		});
	}

	/** The object's title fields (those with "@@titolo"), else its "Titolo". */
	private static String titolo(Map<String, Object> o) {
		// Joins with single spaces every non-null field whose companion key <field>@@titolo holds
		// Boolean TRUE, in the map's key order. For {Nome=A, Nome@@titolo=true, Cognome=B,
		// Cognome@@titolo=true} this gives "A B" or "B A", depending on that order.
		String t = "";
		for (String key : o.keySet()) {
			if (Boolean.TRUE.equals(o.get(key + "@@titolo")) && o.get(key) != null) {
				t = (t + " " + o.get(key)).trim();
			}
		}
		// Titolo is used only when no title field gave text; if it is absent too, the result is
		// empty.
		return t.isEmpty() && o.get("Titolo") != null ? o.get("Titolo").toString() : t;
	}

	/** Opens the check-in screen of the session (BeaconLoginStatusActivity). */
	public static void showBookingSessionView(Activity act, long idSessione) {
		act.startActivity(new Intent(act, BeaconLoginStatusActivity.class)
				.putExtra("idSessione", idSessione));
	}

	/** The user's QR code (Utente.QrCode) as a square bitmap of 3/4 of the screen's width; null without a code. */
	public static Bitmap generateMyQrCode(Activity act) {
		final Utente u = ApplicationData.USER_FULL();
		// A blank code gives null before any size is measured.
		if (u == null || u.getQrCode() == null || u.getQrCode().trim().isEmpty()) {
			return null;
		}
		final Point p = getDisplaySize(act);
		// 3/4 of the shorter side: a 1080×1920 screen gives 810 pixels.
		final int size = Math.min(p.x, p.y) * 3 / 4;
		try {
			// The loops below use the matrix's own width and height rather than size.
			final BitMatrix m = new QRCodeWriter().encode(u.getQrCode().trim(), BarcodeFormat.QR_CODE, size, size);
			final int[] px = new int[m.getWidth() * m.getHeight()];
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					// Row-major: pixel (x, y) goes to index y × width + x, with set modules black
					// and the rest white.
					px[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(px, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			// Any encoding failure gives null, the same as having no code.
			e.printStackTrace();
			return null;
		}
	}

	// =============================================================================================
	// Device calendar (needs READ_CALENDAR and WRITE_CALENDAR)
	// =============================================================================================

	/**
	 * Adds an event to the device's first visible calendar; status is an Events.STATUS_* value.
	 * Returns the event's id, or -1 when there is no calendar or the insert fails.
	 */
	public static long pushAppointmentsToCalender(Activity act, String title, String description, String location,
			int status, long start, long end, boolean needReminder, boolean hasAttendees) {
		try {
			// The visible calendar with the lowest _ID is the target.
			final Cursor c = act.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars._ID }, CalendarContract.Calendars.VISIBLE + "=1", null,
					CalendarContract.Calendars._ID);
			long calendarId = -1;
			if (c != null) {
				if (c.moveToFirst()) {
					calendarId = c.getLong(0);
				}
				c.close();
			}
			// No visible calendar, or a null cursor, means nothing is inserted.
			if (calendarId < 0) {
				return -1;
			}
			final ContentValues ev = new ContentValues();
			ev.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			ev.put(CalendarContract.Events.TITLE, title);
			ev.put(CalendarContract.Events.DESCRIPTION, description);
			ev.put(CalendarContract.Events.EVENT_LOCATION, location);
			ev.put(CalendarContract.Events.STATUS, status);
			ev.put(CalendarContract.Events.DTSTART, start);
			ev.put(CalendarContract.Events.DTEND, end);
			// The device's default time zone; start and end are instants in milliseconds.
			ev.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			ev.put(CalendarContract.Events.HAS_ALARM, needReminder ? 1 : 0);
			ev.put(CalendarContract.Events.HAS_ATTENDEE_DATA, hasAttendees ? 1 : 0);
			final Uri uri = act.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev);
			// insert gives null when the provider rejects the row.
			if (uri == null) {
				return -1;
			}
			final long id = ContentUris.parseId(uri);
			// The reminder alerts 15 minutes before the start; the event id is returned whatever
			// that insert gives.
			if (needReminder) {
				final ContentValues r = new ContentValues();
				r.put(CalendarContract.Reminders.EVENT_ID, id);
				r.put(CalendarContract.Reminders.MINUTES, 15);
				r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
				act.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
			}
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** The id of a device calendar event starting at start; 0 when none (or no permission). */
	public static long findEventInCalendarByStartDate(Activity act, Date start) {
		try {
			// DTSTART must match to the millisecond, and rows marked deleted are skipped; with
			// several matches, the first row the cursor gives wins.
			final Cursor c = act.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
					new String[] { CalendarContract.Events._ID },
					CalendarContract.Events.DTSTART + "=? AND " + CalendarContract.Events.DELETED + "=0",
					new String[] { String.valueOf(start.getTime()) }, null);
			long id = 0;
			if (c != null) {
				if (c.moveToFirst()) {
					id = c.getLong(0);
				}
				c.close();
			}
			return id;
		} catch (Exception e) {
			return 0;
		}
	}

	public static void deleteCalendarEntry(Activity act, long eventId) {
		// Deletes by id through the Events URI; an unknown id deletes nothing.
		act.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
	}

	// =============================================================================================
	// Remote images (cached on disk by IoUtils)
	// =============================================================================================

	/** The full URL of an image path of the server: absolute URLs stay, others go under BASE_URL. */
	public static String drawableUrl(String img) {
		// Case-insensitive, so http and https URLs in any case stay as given. Other paths are
		// appended to BASE_URL with one leading slash dropped, so img/a.png and /img/a.png give
		// the same URL.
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
		// IoUtils.getFile supplies the bytes; bytes that do not decode to a bitmap throw instead
		// of giving null.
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
		// A comma-separated list: event 5 with groups " 2, ,7" and user 9 gives
		// EVENT_5,GROUP_2,GROUP_7,chat_9, and blank group entries are dropped.
		String channels = "EVENT_" + ApplicationData.ID_EVENTO();
		final String groups = ApplicationData.GROUPS();
		if (groups != null) {
			for (String g : groups.split(",")) {
				if (g.trim().length() > 0) {
					channels += ",GROUP_" + g.trim();
				}
			}
		}
		// The chat channel is added only for a positive user id; it has the chat_<id> form that
		// OneSignalPushProvider.myId reads back.
		if (ApplicationData.ID_USER() > 0) {
			channels += ",chat_" + ApplicationData.ID_USER();
		}
		return channels;
	}

	/** MIME type from the file name's extension. */
	public static String getContentType(String fileName) {
		final int dot = fileName.lastIndexOf('.');
		// No dot gives the fallback type. For a.PDF the extension is lower-cased to pdf before the
		// lookup, and a trailing dot gives an empty extension.
		final String type = dot < 0 ? null
				: android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
		return type == null ? "application/octet-stream" : type;
	}

	/** The URL with name=value in its query, replacing another value of name. */
	public static String checkUrlParameters(String url, String name, String value) {
		// Quoted, so the characters of name are matched literally.
		final String n = Pattern.quote(name);
		// name= matches only right after ? or &, so a longer parameter that ends in the same text
		// is not replaced.
		if (Pattern.compile("[?&]" + n + "=").matcher(url).find()) {
			// Replaces every occurrence up to the next & or #, and quoteReplacement keeps $ and
			// backslashes in value literal. a?x=1&y=2 with x and 5 gives a?x=5&y=2.
			return url.replaceAll("([?&]" + n + "=)[^&#]*", "$1" + Matcher.quoteReplacement(value));
		}
		// Appends with ? or &: a with x and 5 gives a?x=5, and a?y=2 gives a?y=2&x=5.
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
			// Compares the key name ignoring case and skips null or blank values; the trimmed text
			// of the first match in the map's key order is returned.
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
		// Only this helper handles null; dammiGiorno and truncDate throw for null through
		// Calendar.setTime.
		return d == null ? 0 : calendar(d).get(Calendar.YEAR);
	}

	public static int dammiGiorno(Date d) {
		return calendar(d).get(Calendar.DAY_OF_MONTH);
	}

	/** The same day at 00:00:00.000. */
	public static Date truncDate(Date d) {
		// Uses the default time zone, so midnight is local midnight.
		final Calendar c = calendar(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static Calendar calendar(Date d) {
		// A new Calendar for each call in the default zone and locale, so these helpers share no
		// state.
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}
}
