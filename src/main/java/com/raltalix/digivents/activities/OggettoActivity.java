/*
 * Shows one content object as a scrolling stack of views. The object is a map of field names to
 * values, and sibling keys ending in "@@type", "@@titolo", "@@label", "@@allineamento", "@@zoom",
 * "@@fullWidth" and "@@invisible" carry each field's settings. onCreate moves title fields to the
 * front, shows a progress dialog and runs build on a new thread. build makes one view per field
 * and hands each to the UI thread through posted tasks; booking entries gathered in the loop
 * become rows at the end. The map fragment and the last web view are kept in fields so the
 * lifecycle methods can retry map setup and pause, resume or destroy the web view.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.RatingView;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.SessioneCheckin;
import com.raltalix.digivents.dto.TipoOggetto;
import com.raltalix.digivents.synchro.PositionPreserveMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the long extra "IdOggetto" to pick the object, defaulting to 0, and the boolean extra
 * "fromLogin" to decide what back does.
 */
public class OggettoActivity extends DeaActivity {

	/**
	 * Set inside each MULTILINE field's posted task, so with several such fields it holds only the
	 * last one, and only that one is paused, resumed and destroyed by the lifecycle methods.
	 */
	private WebView wvWeb;

	/**
	 * Found by MAP_FRAGMENT_TAG or created by the first MAPPA field; mMap stays null until the
	 * fragment's getMap returns a map.
	 */
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;

	/**
	 * Looking the fragment up by this tag first means a fragment already in the manager is reused
	 * and a second one is not added.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";

	/**
	 * "lat,lon" text from the last MAPPA field with a value; setUpMap splits it on the comma.
	 */
	private String latLon;

	/**
	 * Loaded in onCreate from ApplicationData; buildPopupMenu reads its "Id" entry.
	 */
	private Map<String, Object> mOggetto;

	/**
	 * The view made for the current field in build's loop. It is reset to null for each field and
	 * stays null for MAPPA and BOOKING fields, which add no view of their own.
	 */
	private View v = null;

	/**
	 * Created on the first BOOKING field; each entry holds "idSessione" and "descrizione", and the
	 * rows are built only after the field loop ends.
	 */
	private List<Map<String, Object>> bookingList;

	/**
	 * Runs on the worker thread started by onCreate. Views are created here, but each attach to ll
	 * goes through runOnUiThread or getHandler().post, and fields are posted in the order of the
	 * map's keys.
	 */
	private void build(final LinearLayout ll, final Map<String, Object> oggetto,
			Bundle savedInstanceState) {

		// For IdTipoOggetto 3282 the "Foto" value opens the screen as a right-aligned image; later
		// the loop skips every key containing "foto" for this type and leaves out the tinted cell
		// backgrounds. A missing IdTipoOggetto makes the unboxing throw, which ends build.
		if (3282L == (Long) oggetto.get("IdTipoOggetto")) {
			ImageView iv = new ImageView(this);
			iv.setAdjustViewBounds(true);
			final String image = oggetto.get("Foto").toString();
			double w = Utility.getDisplaySize(OggettoActivity.this).x;
			try {
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT;
				iv.setLayoutParams(lp);
				Drawable drw = Utility.createDrawable(image, 2);
				iv.getLayoutParams().width = (int) (w / 3);
				// Keeps the image's aspect ratio at a third of the screen width: on a 1080 px
				// screen with a 400x300 drawable, width is 360 and height 360 * 300 / 400 = 270.
				iv.getLayoutParams().height = (int) ((w / 3)
						* drw.getMinimumHeight() / drw.getMinimumWidth());
				iv.setScaleType(ScaleType.FIT_XY);
				iv.setImageDrawable(drw);
			} catch (Throwable e) {
				e.printStackTrace();
				System.gc();
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ll.addView(iv);
				}
			});

		}

		// One horizontal row shared by every title field; each title TextView is posted into it
		// and the row itself goes into ll only once.
		LinearLayout llTitle = new LinearLayout(this);
		LinearLayout.LayoutParams lpTilte = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpTilte.leftMargin = (int) (5 * Utility.getDensity(null));
		lpTilte.rightMargin = (int) (5 * Utility.getDensity(null));
		lpTilte.bottomMargin = (int) (5 * Utility.getDensity(null));
		lpTilte.topMargin = (int) (5 * Utility.getDensity(null));
		llTitle.setLayoutParams(lpTilte);
		llTitle.setOrientation(LinearLayout.HORIZONTAL);
		llTitle.setGravity(Gravity.LEFT);
		boolean titleAdded = false;
		// Skipped: keys containing "@@" or "Id" (so "Id" and "IdTipoOggetto" too), with only
		// "IdOggettoRelazionato" exempt from that rule; any key whose "@@invisible" sibling
		// exists; and, for type 3282, any key containing "foto" in lower case. "Titolo" with a
		// "Titolo@@type" sibling, for example, is rendered.
		for (String key : new ArrayList<String>(oggetto.keySet())) { // a copy: DOCUMENTO puts its default label
			if ((!key.equalsIgnoreCase("IdOggettoRelazionato")
					&& (key.contains("@@")
							|| key.contains("Id") || key
								.contains("IdTipoOggetto")))
					|| oggetto.keySet().contains(key + "@@invisible") || (3282 == (Long) oggetto
							.get("IdTipoOggetto") && key.toLowerCase()
							.contains("foto"))) {
				continue;
			}

			v = null;

			// Each rendered key other than IdOggettoRelazionato needs a "@@type" sibling, since
			// type.equals is called on it; without one the call throws and build stops at that
			// field.
			final String type = (String) oggetto.get(key + "@@type");
			// The value is a list of object ids; each is resolved through
			// ApplicationData.findOggetto and the list is drawn by Utility.buildObjectList in a
			// vertical block.
			if (key.equalsIgnoreCase("IdOggettoRelazionato")) {
				List<Long> list = (List<Long>) oggetto.get(key);
				List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();
				for (Long l : list) {
					oggetti.add(ApplicationData.findOggetto(l));
				}
				LinearLayout linearLayout = new LinearLayout(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = (int) (5 * Utility.getDensity(null));
				lp.rightMargin = (int) (5 * Utility.getDensity(null));
				lp.bottomMargin = (int) (5 * Utility.getDensity(null));
				lp.topMargin = (int) (5 * Utility.getDensity(null));
				linearLayout.setLayoutParams(lp);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				// Stays 0 only if the cast throws; a missing IdTipoOggetto passes null instead.
				Long idStat = (long) 0;
				try {
					idStat = (Long) oggetto.get("IdTipoOggetto");
				} catch (Exception e) {
				}
				Utility.buildObjectList(this, linearLayout, oggetti, idStat,
						false, true);
				v = linearLayout;
			} else if (type.equals("IMMAGINE")) {

				ImageView iv = new ImageView(this);

				iv.setAdjustViewBounds(true);

				final String image = oggetto.get(key).toString();

				Drawable drw = null;

				double w = Utility.getDisplaySize(OggettoActivity.this).x;

				try {

					// Height follows the aspect ratio at full width: with w = 1080 and an 800x600
					// drawable, height is 1080 * 600 / 800 = 810.
					if (oggetto.containsKey(key + "@@fullWidth")) {
						LayoutParams lp = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						lp.leftMargin = (int) (0 * Utility.getDensity(null));
						lp.rightMargin = (int) (0 * Utility.getDensity(null));
						lp.bottomMargin = (int) (5 * Utility.getDensity(null));
						lp.topMargin = (int) (5 * Utility.getDensity(null));
						iv.setLayoutParams(lp);

						drw = Utility.createDrawable(image);
						iv.getLayoutParams().width = (int) w;
						iv.getLayoutParams().height = (int) ((drw
								.getMinimumHeight() * w) / drw.getMinimumWidth());
						iv.setScaleType(ScaleType.FIT_XY);
					} else if(oggetto.containsKey(key + "@@allineamento")){

						// C centers the image, L and R pin it to that side with a 5 dp margin, and
						// any other value keeps the ImageView's default scale type with no side
						// margin; with adjustViewBounds on, setMaxHeight caps it at 120 dp.
						String allineamento = (String) oggetto.get(key + "@@allineamento");

						LayoutParams lp = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						lp.bottomMargin = Math.round(10f * Utility.getDensity(null));
						if ("C".equalsIgnoreCase(allineamento)) {
							iv.setScaleType(ScaleType.FIT_CENTER);
						} else if ("L".equalsIgnoreCase(allineamento)) {
							iv.setScaleType(ScaleType.FIT_START);
							lp.leftMargin = Math.round(5f * Utility.getDensity(null));
						} else if ("R".equalsIgnoreCase(allineamento)) {
							iv.setScaleType(ScaleType.FIT_END);
							lp.rightMargin = Math.round(5f * Utility.getDensity(null));
						}
						iv.setLayoutParams(lp);
						iv.setMaxHeight(Math.round(120f * Utility.getDensity(null)));
						
						drw = Utility.createDrawable(image, 2);
					} else {
						LayoutParams lp = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						// Side margins here are 10 raw pixels, while the top and bottom margins
						// scale with density.
						lp.leftMargin = 10;
						lp.rightMargin = 10;
						lp.bottomMargin = (int) (5 * Utility.getDensity(null));
						lp.topMargin = (int) (5 * Utility.getDensity(null));
						iv.setLayoutParams(lp);

						drw = Utility.createDrawable(image, 2);
						iv.getLayoutParams().width = (int) (w / 3);
						iv.getLayoutParams().height = (int) ((w / 3
								* drw.getMinimumHeight() / drw.getMinimumWidth()));
						iv.setScaleType(ScaleType.FIT_XY);
					}
					iv.setImageDrawable(drw);
				} catch (Throwable e) {
					e.printStackTrace();
					System.gc();
				}

				// With "@@zoom" the image sits in a FrameLayout under a zoom icon in the top-left
				// corner, and tapping the image opens ImageViewActivity with the same image
				// string.
				if (oggetto.containsKey(key + "@@zoom")) {

					final FrameLayout llZoom = new FrameLayout(this);

					LinearLayout.LayoutParams llZoomp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					llZoomp.gravity = Gravity.CENTER;
					llZoom.setLayoutParams(llZoomp);

					getHandler().post(new Runnable() {

						@Override
						public void run() {
							llZoom.addView(iv);
						}
					});
					// New FrameLayout params replace the earlier ones because the image's parent
					// is now the FrameLayout.
					if (oggetto.containsKey(key + "@@fullWidth")) {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						lp.leftMargin = (int) (5 * Utility.getDensity(null));
						lp.rightMargin = (int) (5 * Utility.getDensity(null));
						lp.bottomMargin = (int) (5 * Utility.getDensity(null));
						lp.topMargin = (int) (5 * Utility.getDensity(null));
						iv.setLayoutParams(lp);
					} else {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						lp.leftMargin = (int) (40 * Utility.getDensity(null));
						lp.rightMargin = (int) (40 * Utility.getDensity(null));
						lp.bottomMargin = (int) (5 * Utility.getDensity(null));
						lp.topMargin = (int) (5 * Utility.getDensity(null));
						iv.setLayoutParams(lp);
						// The third-width mode has already set FIT_XY and keeps it, so only images
						// from the alignment mode switch to FIT_CENTER here.
						if(iv.getScaleType() != ScaleType.FIT_XY){
						iv.setScaleType(ScaleType.FIT_CENTER);}
					}

					if(oggetto.containsKey(key + "@@fullWidth")){
					// Recomputed 10 px narrower than the screen: 1080 gives 1070, and an 800x600
					// drawable gets 1070 * 600 / 800 = 802 (802.5 truncated).
					w = Utility.getDisplaySize(OggettoActivity.this).x - 10;
					iv.getLayoutParams().width = (int) w;
					iv.getLayoutParams().height = (int) ((drw.getMinimumHeight() * w) / drw
							.getMinimumWidth());
					iv.setScaleType(ScaleType.FIT_XY);
					}
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(OggettoActivity.this,
									ImageViewActivity.class);
							i.putExtra("image", image);
							startActivity(i);
						}
					});

					ImageView ivzoom = new ImageView(this);
					ivzoom.setImageResource(R.drawable.zoom);
					// setAlpha(int) takes 0 to 255, so 178 draws the icon at about 70% opacity.
					ivzoom.setAlpha(178);
					FrameLayout.LayoutParams flzoom = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					flzoom.gravity = Gravity.TOP | Gravity.LEFT;
					ivzoom.setLayoutParams(flzoom);

					getHandler().post(new Runnable() {

						@Override
						public void run() {
							llZoom.addView(ivzoom);
						}
					});

					v = llZoom;
				} else {
					v = iv;
				}
			} else if (type.equals("MAPPA")) {
				// A MAPPA field with no value is skipped without touching the map.
				if (oggetto.get(key) == null) {
					continue;
				}
				latLon = oggetto.get(key).toString();

				// Only one map per screen: a later MAPPA field finds the existing fragment and
				// only replaces latLon, so the marker uses the last value read.
				mMapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentByTag(MAP_FRAGMENT_TAG);
				if (mMapFragment == null) {
					GoogleMapOptions opt = new GoogleMapOptions();
					opt.liteMode(true);
					opt.mapToolbarEnabled(false);
					// A lite-mode map without the map toolbar; commit schedules the add to run on
					// the main thread, and setUpMapIfNeeded later finds the fragment by its tag.
					mMapFragment = SupportMapFragment.newInstance(opt);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager()
							.beginTransaction();
					fragmentTransaction.add(R.id.llOggetti, mMapFragment,
							MAP_FRAGMENT_TAG);
					fragmentTransaction.commit();
				}

			} else if (type.equals("MULTILINE")) {
				LinearLayout llwv = new LinearLayout(this);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = (int) (5 * Utility.getDensity(this));
				lp.rightMargin = (int) (5 * Utility.getDensity(this));
				llwv.setLayoutParams(lp);

				// The rounded tint comes from the event's text background color unless the type is
				// 3282 or the color is blank; a missing "#" is added, so "FFAA00" becomes
				// "#FFAA00".
				String textbgcolor = ApplicationData.getEvento()
						.getBgTextColor();
				if (3282 != (Long) oggetto.get("IdTipoOggetto") && textbgcolor != null
						&& textbgcolor.trim().length() > 0) {

					if (!textbgcolor.startsWith("#")) {
						textbgcolor = "#" + textbgcolor;
					}
					GradientDrawable gd = new GradientDrawable();
					gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					gd.setCornerRadius(7 * Utility.getDensity(this));
					gd.setColor(Utility
							.creaColoreCelleOggetto(Color
									.parseColor(textbgcolor)));
					llwv.setBackgroundDrawable(gd);

				}

				// The WebView is created and set up inside the posted task, since WebView calls
				// must run on the UI thread.
				getHandler().post(new Runnable() {

					@Override
					public void run() {
						WebView mv = new WebView(OggettoActivity.this);
						OggettoActivity.this.wvWeb = mv;
						// pauseTimers in onPause stops timers for every WebView in the process, so
						// each new view resumes them here.
						OggettoActivity.this.wvWeb.resumeTimers();
						OggettoActivity.this.wvWeb.onResume();
						mv.clearCache(true);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						mv.setLayoutParams(lp);

						mv.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(
									WebView wv, String url) {
								boolean stop = true;
								if (url.toLowerCase()
										.startsWith("skype:")) {
									try {
										Intent sky = new Intent(
												Intent.ACTION_VIEW);
										sky.setData(Uri.parse(url));
										startActivity(sky);
									} catch (Throwable t) {
									}
								} else if (url.toLowerCase()
										.startsWith("tel:")) {
									Intent intent = new Intent(
											Intent.ACTION_DIAL);
									intent.setData(Uri.parse(url));
									startActivity(intent);
								} else if (url.toLowerCase().startsWith(
										"mailto:")) {
									try {
										Intent i = new Intent(
												Intent.ACTION_SEND);
										i.setType("*/*");
										i.putExtra(Intent.EXTRA_EMAIL,
												new String[] { url.replace(
														"mailto:", "") });
										if (i.resolveActivity(getPackageManager()) != null) {
											startActivity(i);
										}
									} catch (Throwable t) {
									}
								} else if (url.toLowerCase().startsWith(
										"http")) {
									try {
										Intent i = new Intent(
												OggettoActivity.this,
												HtmlActivity.class);
										// The toolbar position and back button extras are derived
										// from the object's keys by Utility, the same way as for
										// the link rows below.
										String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
										i.putExtra(
												"TOOLBAR_POSITION",	param);
										param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
										i.putExtra(
												"BACK_BUTTON_VISIBLE",	param);
										i.putExtra("url", url);
										startActivity(i);
									} catch (Throwable t) {
									}

								} else {
									stop = false;
								}
								return stop;
							}

						});
						mv.setWebChromeClient(new WebChromeClient() {
							@Override
							public boolean onConsoleMessage(
									ConsoleMessage consoleMessage) {
								// Page console output is logged at error level with its source and
								// line, and returning true marks it handled.
								Log.e("WEB-CONSOLE",
										consoleMessage.message()
												+ "\n\ton "
												+ consoleMessage
														.sourceId()
												+ ":"
												+ consoleMessage
														.lineNumber());
								return true;
							}

						});

						// A null value leaves the WebView created but never attached.
						if (oggetto.get(key) != null) {

							String text = oggetto.get(key)
									.toString();

							Evento e = ApplicationData.getEvento();
							String color = e.getFontColor();

							if (!color.startsWith("#")) {
								color = "#" + color;
							}

							// Wraps the stored HTML fragment in a full page whose body uses the
							// event's font color and a "MyHelvetica" face loaded from
							// Helvetica.ttf.
							text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html>"
									+ "\t<head>       "
									+ "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
									+ "\t\t<style>       @font-face {           font-family: 'MyHelvetica';               src: url('Helvetica.ttf');           }"
									+ "\t\t\tbody {               font-family: 'MyHelvetica';"
									+ "\t\t\t\tcolor:"
									+ color
									+ ";"
									+ "\t\t\t}\t\t" + "</style>" + "\t</head>"
									+ "\t<body>" + text + "\t</body></html>";

							mv.setDrawingCacheEnabled(false);
							mv.getSettings().setDomStorageEnabled(
									true);
							mv.getSettings().setJavaScriptEnabled(
									true);
							mv.getSettings().setAllowFileAccess(false);
							mv.getSettings().setPluginState(
									WebSettings.PluginState.ON);
							mv.getSettings().setDefaultTextEncodingName(
									"utf-8");
							mv.setVisibility(View.VISIBLE);

							// A transparent background lets the container's rounded tint show
							// through.
							mv.setBackgroundColor(Color.TRANSPARENT);
							llwv.addView(mv);
							// The asset base URL makes relative references such as Helvetica.ttf
							// resolve inside the app's assets.
							mv.loadDataWithBaseURL("file:///android_asset/",
									text, "text/html",
									"utf-8", "");
						}
					}
				});

				// The posted task is already queued and does nothing for a null value; this skip
				// keeps the empty container out of ll.
				if (oggetto.get(key) == null) {
					continue;
				}

				v = llwv;

			} else if (type.equals("VIDEO")) {

				LinearLayout llwv = new LinearLayout(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				lp.topMargin = (int) (10 * Utility.getDensity(null));
				lp.bottomMargin = (int) (10 * Utility.getDensity(null));
				lp.leftMargin = (int) (5 * Utility.getDensity(null));
				lp.rightMargin = (int) (5 * Utility.getDensity(null));
				lp.gravity = Gravity.RIGHT;
				llwv.setGravity(Gravity.RIGHT);
				llwv.setLayoutParams(lp);

				if (3282 != (Long) oggetto.get("IdTipoOggetto")) {
					GradientDrawable gd = new GradientDrawable();
					gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					gd.setCornerRadius(7 * Utility.getDensity(OggettoActivity.this));
					gd.setColor(Utility.creaColoreCelleOggetto(Color.WHITE));
					llwv.setBackgroundDrawable(gd);
				}
				TextView tv = new TextView(OggettoActivity.this);
				tv.setText(R.string.view_video);
				tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				tv.setHeight((int) (35 * Utility.getDensity(OggettoActivity.this)));
				tv.setCompoundDrawablePadding(1);
				Drawable drw = getResources()
						.getDrawable(R.drawable.video_icon);
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drw,
						null);

				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getBaseContext(),
								VideoViewActivity.class);
						i.putExtra("pathVideo",
								(String) oggetto.get(key));
						startActivity(i);
					}
				});
				llwv.addView(tv);

				v = llwv;

			} else if (type.equals("BOOKING")) {

				if (bookingList == null) {
					bookingList = new ArrayList<Map<String, Object>>();
				}

				try {
					// The value is read as a session id; any exception here, such as a value that
					// isn't a long, is printed and that booking is left out.
					SessioneCheckin sc = ApplicationData.findSessioneCheckin(Long.parseLong(oggetto.get(key)
							.toString()));
					Map<String, Object> ls = new HashMap<String, Object>();
					ls.put("idSessione", oggetto.get(key));
					ls.put("descrizione", sc.getNome());
					bookingList.add(ls);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// Every other type, such as DATA, DOCUMENTO, URL and plain text, becomes a
				// TextView.
				TextView tv = new TextView(OggettoActivity.this);

				String allineamento = (String) oggetto.get(key
						+ "@@allineamento");
				int layout_width = LinearLayout.LayoutParams.MATCH_PARENT;
				if (oggetto.containsKey(key + "@@titolo")) {
					layout_width = LinearLayout.LayoutParams.WRAP_CONTENT;
				}

				// Any field with alignment C, title or not, centers the whole title row.
				if ("C".equalsIgnoreCase(allineamento)) {
					getHandler().post(new Runnable() { // llTitle may be on the screen already

						@Override
						public void run() {
							llTitle.setGravity(Gravity.CENTER);
						}
					});
					layout_width = LinearLayout.LayoutParams.WRAP_CONTENT;
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
				} else if ("L".equalsIgnoreCase(allineamento)) {
					layout_width = LinearLayout.LayoutParams.MATCH_PARENT;
					tv.setGravity(Gravity.LEFT);
				} else if ("R".equalsIgnoreCase(allineamento)) {
					layout_width = LinearLayout.LayoutParams.MATCH_PARENT;
					tv.setGravity(Gravity.RIGHT);
				} else if ("J".equalsIgnoreCase(allineamento)) {
					layout_width = LinearLayout.LayoutParams.MATCH_PARENT;
					tv.setGravity(Gravity.LEFT);
				}
				if ("DOCUMENTO".equalsIgnoreCase(type)) {
					layout_width = LinearLayout.LayoutParams.MATCH_PARENT;
					tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				}

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						layout_width, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = (int) (5 * Utility.getDensity(null));
				lp.bottomMargin = (int) (5 * Utility.getDensity(null));
				lp.leftMargin = (int) (5 * Utility.getDensity(null));
				lp.rightMargin = (int) (5 * Utility.getDensity(null));
				tv.setLayoutParams(lp);

				// The TextView is already built, but a null value skips the field without a view.
				if (oggetto.get(key) == null) {
					continue;
				}

				String text = oggetto.get(key).toString();
				boolean buildLable = oggetto.containsKey(key + "@@label");

				// DATA values must be java.util.Date objects; they are shown in the device's date
				// format.
				if ("DATA".equalsIgnoreCase(type)) {

					text = DateFormat.getDateFormat(this).format(
							(Date) oggetto.get(key));

				} else if ("DOCUMENTO".equalsIgnoreCase(type)) {
					if (!buildLable) {
						oggetto.put(key + "@@label",
								getString(R.string.view_document));
					}
					buildLable = false;
					tv.setText((String) oggetto.get(key + "@@label"));

					final String pdf = text;
					text = null;
					Drawable drw = getResources().getDrawable(
							R.drawable.documento);
					tv.setHeight((int) (35 * Utility.getDensity(this)));
					tv.setCompoundDrawablePadding(1);
					tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drw,
							null);
					tv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping opens PdfViewerActivity with the document path, the object
							// type's label as title (empty if the type isn't found) and the
							// object's "Id".
							TipoOggetto to = ApplicationData
									.findTipoOggetto((Long) oggetto
											.get("IdTipoOggetto"));

							Intent i = new Intent(getBaseContext(),
									PdfViewerActivity.class);
							i.putExtra("pdf", pdf);
							if (to != null) {
								i.putExtra("titolo", to.getLabelTipoOggetto());
							} else {
								i.putExtra("titolo", "");
							}
							i.putExtra("id", (Long) oggetto.get("Id"));
							startActivity(i);
						}
					});
				}

				// Holds the field text for the click handlers below; for DOCUMENTO it is null and
				// no link handler is set.
				final String link = text;

				if (tv != null) {
					if (text != null) {
						if (oggetto.containsKey(key + "@@titolo")) {
							tv.setTextAppearance(this, R.style.FontTextTitolo);
							tv.setTag(key + "@@titolo");
						} else {
							tv.setTextAppearance(this, R.style.FontText);
						}

						// Linkify.ALL turns web addresses, emails and phone numbers into links;
						// when any is found, the view also keeps web URL auto-linking.
						getHandler().post(new Runnable() {

							@Override
							public void run() {
								if (Linkify.addLinks(tv, Linkify.ALL)) {
									tv.setAutoLinkMask(Linkify.WEB_URLS);
								}
							}
						});
						tv.setText(text);
						// Keys containing "web" or "link", or typed URL, become clickable links to
						// HtmlActivity. Unless the event id is 355 the text is blanked, because
						// the row built below shows the label or "View link" instead.
						if (key.toLowerCase().contains("web")
								|| key.toLowerCase().contains("link")
								|| "URL".equalsIgnoreCase("" + oggetto.get(key + "@@type"))) {
							if(ApplicationData.ID_EVENTO() != 355L){
							tv.setText(" ");
							tv.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
							}
							tv.setClickable(true);
							tv.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent i = new Intent(
											OggettoActivity.this,
											HtmlActivity.class);
									i.putExtra("url", link);
									String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
									i.putExtra(
											"TOOLBAR_POSITION",	param);
									param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
									i.putExtra(
											"BACK_BUTTON_VISIBLE",	param);
									startActivity(i);
								}
							});
						}
					}
					if (buildLable) {
						// Prefixes the label and makes it bold through the ": ": label "Tel" and
						// text "0123" give "Tel: 0123", with the first 3 + 2 = 5 characters in
						// bold.
						SpannableString textConLabel = new SpannableString(
								oggetto.get(key + "@@label") + ": "
										+ tv.getText());
						textConLabel
								.setSpan(
										new StyleSpan(
												android.graphics.Typeface.BOLD),
										0,
										oggetto.get(key + "@@label")
												.toString().length() + 2,
										0);
						tv.setText(textConLabel);
					}
					// Title fields use 20 sp text and go into the shared llTitle row, which is
					// returned as v.
					if (oggetto.containsKey(key + "@@titolo")) {
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						lp.width = LayoutParams.WRAP_CONTENT;
						getHandler().post(new Runnable() {

							@Override
							public void run() {
								llTitle.addView(tv);
							}
						});

						v = llTitle;
					} else {
						// Non-title text gets its own row with 5 dp margins and, except for type
						// 3282, a rounded white cell.
						final LinearLayout lltv = new LinearLayout(
								OggettoActivity.this);
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						llp.gravity = Gravity.CENTER_HORIZONTAL;
						lltv.setLayoutParams(llp);
						llp.setMargins((int) (5 * Utility
								.getDensity(OggettoActivity.this)),
								(int) (5 * Utility
										.getDensity(OggettoActivity.this)),
								(int) (5 * Utility
										.getDensity(OggettoActivity.this)),
								(int) (5 * Utility
										.getDensity(OggettoActivity.this)));

						if (3282 != (Long) oggetto.get("IdTipoOggetto")) {
							GradientDrawable gd = new GradientDrawable();
							gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
							gd.setCornerRadius(7 * Utility
									.getDensity(OggettoActivity.this));
							gd.setColor(Utility.creaColoreCelleOggetto(Color.WHITE));
							lltv.setBackgroundDrawable(gd);
						}

						// Same mapping as above; a missing or unknown alignment keeps LEFT.
						int gravity = Gravity.LEFT;
						if ("C".equalsIgnoreCase(allineamento)) {
							gravity = Gravity.CENTER;
						} else if ("L".equalsIgnoreCase(allineamento)) {
							gravity = Gravity.LEFT;
						} else if ("R".equalsIgnoreCase(allineamento)) {
							gravity = Gravity.RIGHT;
						} else if ("J".equalsIgnoreCase(allineamento)) {
							gravity = Gravity.LEFT;
						}
						((LinearLayout.LayoutParams) tv.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL
								| gravity;
						((LinearLayout.LayoutParams) tv.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;

						// Unlike the check above, "web" counts here only when the event id isn't
						// 355, while "link" and URL always count. In event 355 a "SitoWeb" key
						// keeps its full clickable text with no icon; in other events it shows its
						// label or "View link" next to a 35 dp web icon.
						if ((ApplicationData.ID_EVENTO() != 355L	
							&& key.toLowerCase().contains("web"))	
								|| key.toLowerCase().contains("link")
								|| "URL".equalsIgnoreCase("" + oggetto.get(key + "@@type"))) {
							final ImageView iv = new ImageView(
									OggettoActivity.this);

							iv.setImageResource(R.drawable.sitoweb);
							int ivsize = (int) (35 * Utility
									.getDensity(OggettoActivity.this));
							LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(
									ivsize, ivsize);
							// These icon margins are 5 raw pixels, not scaled by density.
							ivlp.leftMargin = 5;
							ivlp.rightMargin = 5;
							ivlp.topMargin = 5;
							ivlp.bottomMargin = 5;
							iv.setLayoutParams(ivlp);
							((LinearLayout.LayoutParams) tv.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;

							if (oggetto.containsKey(key + "@@label")) {
								tv.setText(""
										+ oggetto.get(key + "@@label"));
							} else {
								tv.setText("View link");
							}

							lltv.setGravity(Gravity.RIGHT);

							// The orientation change and both children are applied together in one
							// UI-thread task.
							getHandler().post(new Runnable() {

								@Override
								public void run() {
									lltv.setOrientation(LinearLayout.HORIZONTAL);
									lltv.addView(tv);
									lltv.addView(iv);
								}
							});
							// The whole row, icon included, opens the link in HtmlActivity.
							lltv.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent i = new Intent(
											OggettoActivity.this,
											HtmlActivity.class);
									i.putExtra("url", link);
									String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
									i.putExtra(
											"TOOLBAR_POSITION",	param);
									param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
									i.putExtra(
											"BACK_BUTTON_VISIBLE",	param);
									startActivity(i);
								}
							});
						} else {
							getHandler().post(new Runnable() {

								@Override
								public void run() {
									lltv.addView(tv);
								}
							});
						}
						v = lltv;
					}
				}
			}
			// Pauses the worker 100 ms after each field that gets this far, so 20 such fields keep
			// the progress dialog up for at least 2 seconds.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (v != null) {
				// Title fields all return llTitle, so it is compared by identity to add the row
				// only once.
				if (v == llTitle) {
					// all title fields share one row, added only once
					if (!titleAdded) {
						final View fieldView = v;
						{
							getHandler().post(new Runnable() {

								@Override
								public void run() {
									ll.addView(fieldView);
								}
							});

						}
						titleAdded = true;

					}
				} else {
					final View fieldView = v;
					{
						getHandler().post(new Runnable() {

							@Override
							public void run() {
								ll.addView(fieldView);
							}
						});
					}
				}
			} else {
				System.out.println("v is null");
			}
		}

		// Posted after every field, so booking rows follow the fields. Each row comes from the
		// simple row layout with a rounded white cell and the app font, and its tag holds the
		// session id that a tap parses to open that booking session.
		if (bookingList != null && bookingList.size() > 0) {
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					float d = Utility.getDensity(OggettoActivity.this);
					final int margin = (int) (5 * d);
					LayoutInflater inflater = (LayoutInflater) OggettoActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT);
					lp.setMargins(margin, margin, margin, margin);
					for (final Map<String, Object> item : bookingList) {
						RelativeLayout rl = (RelativeLayout) inflater
								.inflate(
										R.layout.com_raltalix_simple_row_layout,
										ll, false);
						rl.setLayoutParams(lp);
						GradientDrawable gd = new GradientDrawable();
						gd.setCornerRadius(7 * Utility
								.getDensity((Activity) rl.getContext()));
						gd.setColor(Utility.creaColoreCelle(Color.WHITE));
						rl.setBackgroundDrawable(gd);
						Utility.setAppFont((ViewGroup) rl.getRootView(),
								rl.getContext());

						TextView tv = (TextView) rl
								.findViewById(R.id.tvSimpleDescrizione);
						tv.setText(item.get("descrizione").toString());
						rl.setTag(item.get("idSessione"));
						rl.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String idSessione = v.getTag().toString();
								Utility.showBookingSessionView(
										OggettoActivity.this, Long
												.parseLong(idSessione));
							}
						});
						ll.addView(rl);
					}
				}
			});

		}

		// The last posted task applies the app font to the whole window, starts map setup if a
		// MAPPA field created the fragment, and adds a rating view when the object's type enables
		// rating.
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content)
						.getRootView();
				Utility.setAppFont(mContainer, OggettoActivity.this);
				if (mMapFragment != null) {
					setUpMapIfNeeded();
				}

				try {
					final long idOggetto = getIntent().getLongExtra(
							"IdOggetto", 0);
					// If the type can't be found, the call on to throws and the empty catch leaves
					// the screen without a rating.
					TipoOggetto to = ApplicationData.findTipoOggetto((Long) oggetto.get("IdTipoOggetto"));
					if (to.isRating()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								RatingView rv = new RatingView(
										OggettoActivity.this, idOggetto,
										StatsManager.StatsType.MODULO);
								ll.addView(rv);
							}

						});
					}
				} catch (Exception e) {
				}

			}
		});

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_oggetto);
		final LinearLayout ll = (LinearLayout) findViewById(R.id.llOggetti);
		final long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		if (mOggetto == null) {
			mOggetto = ApplicationData.findOggetto(idOggetto);
		}

		// title fields first, then the remaining fields in their original order
		Map<String, Object> tmp = new PositionPreserveMap<>();
		// The first pass takes keys with a "@@titolo" sibling; the second adds every other key,
		// metadata included, which build later skips.
		for (String key : mOggetto.keySet()) {
			if (mOggetto.containsKey(key + "@@titolo")) {
				tmp.put(key, mOggetto.get(key));
			}
		}
		for (String key : mOggetto.keySet()) {
			if (!tmp.containsKey(key)) {
				tmp.put(key, mOggetto.get(key));
			}
		}

		final Map<String, Object> oggetto = tmp;
		// Dismissed from the worker once build returns or throws; some posted view tasks may still
		// be waiting to run at that point.
		final ProgressDialog pd = ProgressDialog.show(OggettoActivity.this, getString(R.string.app_name),
				getString(R.string.download_data));

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					build(ll, oggetto, savedInstanceState);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				pd.dismiss();
			}
		}).start();

		// Runs on the UI thread right after the worker starts, hiding the second tab bar for type
		// 3282.
		if (3282 == (Long) oggetto.get("IdTipoOggetto")) {
			findViewById(R.id.tabbar2).setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean showShareButton() {
		// The base activity's share button shows only when the BOOKMARKS constant is true.
		return ConfigConstants.BOOKMARKS;
	}

	/** The top bar's extra button adds the object to the bookmarks (preference "BOOKMARKS", comma-separated ids) or takes it out. */
	@Override
	protected void buildPopupMenu(View view) {
		final String id = "" + mOggetto.get("Id");
		// Splitting an empty preference gives [""], and removing "" turns it into an empty list.
		final List<String> ids = new ArrayList<String>(Arrays.asList(Utility.loadUserPreference(this, "BOOKMARKS", "").split(",")));
		ids.remove("");
		// Decides both the single menu item's label and whether the tap removes or adds the id:
		// "12,40" plus id 7 is saved as "12,40,7".
		final boolean saved = ids.contains(id);
		final PopupMenu menu = new PopupMenu(this, view);
		menu.getMenu().add(saved ? R.string.bookmark_remove : R.string.bookmark_add);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (saved) {
					ids.remove(id);
				} else {
					ids.add(id);
				}
				Utility.saveUserPreference(OggettoActivity.this, "BOOKMARKS", TextUtils.join(",", ids));
				return true;
			}
		});
		menu.show();
	}

	@Override
	public void onPause() {
		// pauseTimers stops timers for every WebView in the process, not only this one.
		if (wvWeb != null) {
			wvWeb.pauseTimers();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				wvWeb.onPause();
			}
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Detaches the view from its parent, ignoring errors such as a missing parent, and clears
		// its children before destroy.
		if (wvWeb != null) {
			try {
				((ViewGroup) wvWeb.getParent()).removeView(wvWeb);
			} catch (Exception e) {
			}
			try {
				wvWeb.removeAllViews();
			} catch (Exception e) {
			}
			wvWeb.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Resumes the WebView before the base class resumes, then retries map setup in case the
		// map became ready while the screen was away.
		if (wvWeb != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				wvWeb.onResume();
			}
			wvWeb.resumeTimers();
		}
		super.onResume();

		if (mMapFragment != null) {
			setUpMapIfNeeded();
		}

	}

	/**
	 * Does nothing once mMap is set. While getMap returns null, it posts a retry 200 ms later to
	 * the UI thread, and it keeps retrying until the map is available.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Looks the fragment up by its tag again rather than trusting the field.
			mMapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentByTag(MAP_FRAGMENT_TAG);
			if (mMapFragment != null) {
				mMap = mMapFragment.getMap();
				if (mMap != null) {
					System.out.println("ora si");
					// Map height is 65% of the screen width, so a 1080 px screen gives 702 px.
					mMapFragment.getView().getLayoutParams().height = (int) (Utility
							.getDisplaySize(this).x * 0.65);
					mMapFragment.getView().requestLayout();

					// The Map is verified. It is now safe to manipulate the map.
					try {
						// setUpMap uses BitmapDescriptorFactory, which needs the maps library
						// initialized, so this runs first.
						MapsInitializer.initialize(this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					setUpMap();

				} else if (!isDestroyed()) {
					System.out.println("ancora no");
					getHandler().postDelayed(new Runnable() {

						@Override
						public void run() {
							setUpMapIfNeeded();
						}
					}, 200);
				}
			}
		}
	}

	private void setUpMap() {
		// latLon must be "lat,lon" such as "45.46,9.19"; a value with no comma makes the [1] index
		// throw, and a non-number makes parseDouble throw.
		double lat = Double.parseDouble(latLon.split(",")[0]);
		double lon = Double.parseDouble(latLon.split(",")[1]);

		MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
		mMap.addMarker(marker);
		// Centers the camera on the marker at zoom level 15.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));

		// Navigation target rebuilt from the marker's position, for example "45.46,9.19".
		final String pos = marker.getPosition().latitude + "," + marker.getPosition().longitude;

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				Intent i = new Intent(
						android.content.Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q=" + pos));
				startActivity(i);
				// Returning false lets the map's default marker click behavior run after the
				// navigation intent starts.
				return false;
			}

		});

	}

	@Override
	public void onBackPressed() {
		// When opened from login, back starts HomeActivity instead of the default back handling.
		if (this.getIntent().getBooleanExtra("fromLogin", false)) {
			startActivity(new Intent(this, HomeActivity.class));
		} else {
			super.onBackPressed();
		}
	}

}
