/*
 * Opens the content screens of event 501 in Robolectric. First, loadEventWithThisClassesAdditions
 * edits the StandInTest expo JSON and loads the event as user 9001. Screens are built either from
 * an intent an earlier screen started (open) or from DeaActivity.createIntentForTO for an object
 * type (intentFor), and next asserts which activity a tap started. The helpers texts, rows, find,
 * first and tap walk the view tree depth first, so their results follow the order on screen.
 * EVT_BBR and the default ResponseCache are static, so the tests that change them reset them in
 * finally blocks.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.components.RatingView;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** The content screens of event 501, loaded from the stand-in server as the app loads them. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends StandInTest {

	/**
	 * Application context the intents are built against.
	 */
	private Context app;

	@Before
	public void loadEventWithThisClassesAdditions() throws Exception {
		app = ApplicationData.APPLICATION;
		// This class's additions to the event: a second "Lista" object, a web module on the
		// maker's host with its toolbar on top, and a centred field last in room 1022.
		expo().getAsJsonArray("Oggetti").add(JsonParser.parseString("{\"Id\":1012,\"IdTipoOggetto\":101,\"Titolo\":\"Altro\",\"idList\":\"116\"}"));
		// These edits are made before loadEvent, so the loaded event carries them.
		for (JsonElement o : expo().getAsJsonArray("Oggetti")) {
			if (o.getAsJsonObject().get("Id").getAsLong() == 1081) {
				o.getAsJsonObject().getAsJsonObject("Url").addProperty("value", "https://www.eventhub.example/expo");
				o.getAsJsonObject().addProperty("TOOLBAR_POSITION", "top");
			}
			if (o.getAsJsonObject().get("Id").getAsLong() == 1022) {
				o.getAsJsonObject().add("Accesso", JsonParser.parseString("{\"value\":\"Ingresso dal cortile\",\"allineamento\":\"C\"}"));
			}
		}
		ApplicationData.FILES_DIR = app.getCacheDir().toString(); // as SplashActivity sets it
		// Loaded without credentials; the user name and id set afterwards are what the web tests
		// expect in page parameters.
		loadEvent(null, null);
		ApplicationData.USER("mario.rossi");
		ApplicationData.ID_USER(9001L);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent i) throws Exception {
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** What a tap on the object type opens (DeaActivity.createIntentForTO, from a list screen). */
	private Intent intentFor(long idTipoOggetto) throws Exception {
		// A list screen for function 215 is opened only to act as the calling activity.
		DeaActivity from = open(new Intent(app, TipoOggettoListaActivity.class).putExtra("IdFunzione", 215L));
		return DeaActivity.createIntentForTO(null, from, ApplicationData.findTipoOggetto(idTipoOggetto));
	}

	private static Intent next(Activity a, Class<?> expected) {
		// Takes the next intent from the activity's started queue and checks its class; repeated
		// calls walk that queue in order.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The texts shown under v, in order. */
	private static List<String> texts(View v) {
		// Depth first, parent before children, skipping empty TextViews, so the list follows
		// layout order.
		List<String> res = new ArrayList<>();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			res.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			res.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return res;
	}

	/** The row texts of a list or grid. */
	private static List<String> rows(AbsListView lv) {
		List<String> res = new ArrayList<>();
		// Each row is inflated fresh from the adapter, so rows off screen are included too.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			res.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return res;
	}

	private static void tapRow(AbsListView lv, int position) {
		// The position doubles as the item id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** Taps the nearest clickable view holding this text. */
	private static void tap(View root, String text) {
		// Matches the exact text, then climbs to the first ancestor with a click listener, so a
		// label inside a clickable row taps the row.
		View v = find(root, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static <T extends View> T first(View root, Class<T> cls) {
		return cls.cast(find(root, cls::isInstance));
	}

	private static View find(View v, Predicate<View> p) {
		// The loop stops as soon as v itself matches, so a matching parent wins over its children;
		// otherwise the first matching descendant in child order is returned, or null.
		for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null) {
				return f;
			}
		}
		return p.test(v) ? v : null;
	}

	@Test
	public void objectTypeListOpensTypesInOrderAndAlertsForAMissingType() throws Exception {
		TipoOggettoListaActivity a = open(new Intent(app, TipoOggettoListaActivity.class).putExtra("IdFunzione", 215L));
		AbsListView lv = a.findViewById(R.id.lvList);
		// The second row's type opens its object 1031 directly in OggettoActivity.
		assertEquals(Arrays.asList("Sale", "Relatori"), rows(lv));
		tapRow(lv, 1);
		assertEquals(1031, next(a, OggettoActivity.class).getLongExtra("IdOggetto", 0));

		// A "Lista" type with two objects lists the types both name.
		TipoOggettoListaActivity l = open(intentFor(101));
		assertEquals(Arrays.asList("Sale", "Relatori", "Credits"), rows(l.findViewById(R.id.lvList)));

		// Once type 102 is gone from the loaded groups, the first row points at a missing type and
		// gets the no_feature_in_button alert.
		ApplicationData.getGruppi().removeIf(t -> t.getIdTipoOggetto() == 102);
		tapRow(lv, 0);
		assertEquals(a.getString(R.string.no_feature_in_button), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void objectDetailShowsFieldsByTypeAndRatingStars() throws Exception {
		OggettoActivity a = open(new Intent(app, OggettoActivity.class).putExtra("IdOggetto", 1022L));
		LinearLayout ll = a.findViewById(R.id.llOggetti);
		// The detail fills in asynchronously; the wait keys on the RatingView appearing before all
		// texts are read.
		assertTrue(waitFor(() -> first(ll, RatingView.class) != null));
		List<String> t = texts(ll);
		// Each expected text, including the centred Accesso field added in setup, must appear
		// somewhere under the layout.
		for (String s : new String[] {"Sala B", "80 posti", "Pagina della sala", a.getString(R.string.view_video),
				a.getString(R.string.view_document), "Giulia Conti", "Ingresso Sala B", "Ingresso dal cortile"}) {
			assertTrue(s + " in " + t, t.contains(s));
		}
		assertTrue(shadowOf(first(ll, WebView.class)).getLastLoadDataWithBaseURL().data.contains("Sala workshop al primo piano."));
		assertNotNull(first(ll, ImageView.class).getDrawable());
		// The RatingView's second child holds one view per rating step, MAX_RATING in all.
		assertEquals(ConfigConstants.MAX_RATING, ((ViewGroup) first(ll, RatingView.class).getChildAt(1)).getChildCount());
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("map").getView());

		// Each field opens its own screen: the link in HtmlActivity, the video in
		// VideoViewActivity, the document in PdfViewerActivity and the related object in
		// OggettoActivity.
		tap(ll, "Pagina della sala");
		assertEquals("https://www.example.org/expo/sala-b", next(a, HtmlActivity.class).getStringExtra("url"));
		tap(ll, a.getString(R.string.view_video));
		assertEquals("https://www.example.org/video/sala-b.mp4", next(a, VideoViewActivity.class).getStringExtra("pathVideo"));
		tap(ll, a.getString(R.string.view_document));
		assertEquals("files/programma.pdf", next(a, PdfViewerActivity.class).getStringExtra("pdf"));
		tap(ll, "Giulia Conti");
		assertEquals(1031, next(a, OggettoActivity.class).getLongExtra("IdOggetto", 0));
	}

	@Test
	public void objectListAndBookmarksOpenTheObject() throws Exception {
		OggettoListaActivity a = open(intentFor(102));
		View ll = a.findViewById(R.id.llOggetti);
		assertEquals(Arrays.asList("Sala A", "Sala B"), texts(ll));
		tap(ll, "Sala B");
		assertEquals(1022, next(a, OggettoActivity.class).getLongExtra("IdOggetto", 0));

		// Bookmarking 1031 and 1021 adds both; the second call on 1021 offers remove and takes it
		// off, so the bookmarks list then holds only 1031.
		assertEquals(a.getString(R.string.bookmark_add), bookmark(1031));
		assertEquals(a.getString(R.string.bookmark_add), bookmark(1021));
		assertEquals(a.getString(R.string.bookmark_remove), bookmark(1021));
		OggettoListaActivity b = open(new Intent(app, OggettoListaActivity.class).putExtra("bookmarks", "bookmarks"));
		assertEquals(Arrays.asList("Giulia Conti"), texts(b.findViewById(R.id.llOggetti)));
		tap(b.findViewById(R.id.llOggetti), "Giulia Conti");
		assertEquals(1031, next(b, OggettoActivity.class).getLongExtra("IdOggetto", 0));
	}

	/** On the object's screen, taps the top bar's extra button and its menu's entry; gives the entry's text. */
	private String bookmark(long idOggetto) throws Exception {
		// A fresh object screen each call, so the menu entry reflects the current bookmark state.
		OggettoActivity o = open(new Intent(app, OggettoActivity.class).putExtra("IdOggetto", idOggetto));
		o.findViewById(R.id.button_extra).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem entry = menu.getMenu().getItem(0);
		// The listener is called directly with the first item, the bookmark entry.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(entry);
		return entry.getTitle().toString();
	}

	@Test
	public void webPageCarriesUserParamsAndToolbarAndReturnsTheScannedCode() throws Exception {
		HtmlActivity a = open(intentFor(108));
		WebView wv = a.findViewById(R.id.web_view);
		// The query the module's page URL must start with: the user's name and id from setup and
		// the loaded event's id.
		String params = "DIGIVENTS_LOGGED_USER=mario.rossi&DIGIVENTS_LOGGED_USER_ID=9001&IdEvento=501&UDID=";
		assertTrue(shadowOf(wv).getLastLoadedUrl(), shadowOf(wv).getLastLoadedUrl().startsWith("https://www.eventhub.example/expo?" + params));
		// TOOLBAR_POSITION top, set in setup, places the toolbar below the action bar container.
		assertEquals(R.id.actionbar_container, ((RelativeLayout.LayoutParams) a.findViewById(R.id.toolbar_html).getLayoutParams()).getRule(RelativeLayout.BELOW));

		// A link to object 1101's page starts the QR scanner for a result, with the
		// GOAPP_CHECKIN_USR filter.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://m.eventhub.example/oggetto.aspx?IdOggetto=1101");
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("GOAPP_CHECKIN_USR", scan.getStringExtra("filtro"));
		// A scanned URL on the module's host is loaded with the user parameters added after its
		// own query.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "https://www.eventhub.example/checkin?qr=QR-9001"));
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("https://www.eventhub.example/checkin?qr=QR-9001&DIGIVENTS_LOGGED_USER=mario.rossi&DIGIVENTS_LOGGED_USER_ID=9001"));
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "https://www.example.org/expo?qr=QR-9001"));
		assertEquals("https://www.example.org/expo?qr=QR-9001", shadowOf(wv).getLastLoadedUrl()); // another host gets no user data

		// HtmlActivity routes by address: a PDF goes URL-encoded to the viewer, an m3u8 stream to
		// VideoActivity, and a map page loads in place.
		String pdf = ApplicationData.BASE_URL + "files/programma.pdf";
		HtmlActivity p = open(new Intent(app, HtmlActivity.class).putExtra("url", pdf));
		assertEquals(pdf, URLDecoder.decode(next(p, PdfViewerActivity.class).getStringExtra("pdf"), "UTF-8"));
		HtmlActivity v = open(new Intent(app, HtmlActivity.class).putExtra("url", "https://live.example.org/expo/stream.m3u8"));
		assertEquals("https://live.example.org/expo/stream.m3u8", next(v, VideoActivity.class).getStringExtra("urlVideo"));
		HtmlActivity m = open(new Intent(app, HtmlActivity.class).putExtra("url", "https://client-a.eventhub.example/sedi.mappa.aspx"));
		String loaded = shadowOf((WebView) m.findViewById(R.id.web_view)).getLastLoadedUrl(); // without the location permission
		// The map page still loads with the user parameters although no location permission was
		// granted.
		assertTrue(loaded, loaded.startsWith("https://client-a.eventhub.example/sedi.mappa.aspx?" + params));
	}

	@Test
	public void pdfOfTheSpecialEventIsDownloadedAndOpened() throws Exception {
		String pdf = ApplicationData.BASE_URL + "files/programma.pdf";
		// Entry 802 is pointed at the PDF on the server; the new run and the changed Repository
		// cache stamp make the reloaded event read it.
		expo().getAsJsonArray("Repository").get(1).getAsJsonObject().addProperty("PathCompleto", pdf); // 802, in Documenti
		newRun();
		expo().getAsJsonObject("Cache").addProperty("Repository", "2030-04-02T08:00:00");
		loadEvent(null, null);
		// EVT_BBR 501 selects this event's download path; it is static, so finally puts it back to
		// 0.
		ConfigConstants.EVT_BBR = 501;
		try {
			HtmlActivity h = open(new Intent(app, HtmlActivity.class).putExtra("url", pdf));
			// The viewer intent's data is a local file, and a non-empty file shows the download
			// came first.
			assertTrue(new File(next(h).getData().getPath()).length() > 0);
			// Folder 801 lists the entry changed above as row 0.
			MediaActivity docs = open(new Intent(app, MediaActivity.class).putExtra(MediaActivity.ID_PARENT, 801L));
			tapRow(docs.findViewById(R.id.lvMedia), 0);
			assertTrue(new File(next(docs).getData().getPath()).length() > 0);
		} finally {
			ConfigConstants.EVT_BBR = 0;
		}
	}

	@Test
	public void pdfLinkOnTheMakersHostOpensInTheViewerWithTheUserParams() throws Exception {
		HtmlActivity a = open(intentFor(108));
		WebView wv = a.findViewById(R.id.web_view);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.eventhub.example/doc/programma.pdf");
		// A PDF on the module's host reaches the viewer URL-encoded and carrying the user
		// parameters.
		String pdf = URLDecoder.decode(next(a, PdfViewerActivity.class).getStringExtra("pdf"), "UTF-8");
		assertTrue(pdf, pdf.startsWith("https://www.eventhub.example/doc/programma.pdf?DIGIVENTS_LOGGED_USER=mario.rossi&DIGIVENTS_LOGGED_USER_ID=9001"));
	}

	@Test
	public void repositoryBrowsesFoldersAndShowsThePdfPages() throws Exception {
		ConfigConstants.USE_YOUTUBE_DIGIVENTS_SERVICE = false; // videos play in the app
		MediaActivity root = open(intentFor(105));
		AbsListView lv = root.findViewById(R.id.lvMedia);
		// Each row gives an icon glyph and a title: two folders, then a video.
		assertEquals(Arrays.asList(root.getString(R.string.fa_folder_o), "Documenti", root.getString(R.string.fa_folder_o), "Vuota",
				root.getString(R.string.fa_file_video_o), "Video di presentazione"), rows(lv));
		tapRow(lv, 2);
		assertEquals("https://www.youtube.com/watch?v=Xy7Demo0001", next(root, VideoViewActivity.class).getStringExtra("pathVideo"));
		// The empty folder shows no rows and the tvMediaNoContent text instead.
		tapRow(lv, 1);
		MediaActivity empty = open(next(root, MediaActivity.class));
		assertEquals(0, ((AbsListView) empty.findViewById(R.id.lvMedia)).getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tvMediaNoContent).getVisibility());
		assertEquals("Cartella vuota", ((TextView) empty.findViewById(R.id.tvMediaNoContent)).getText().toString());

		tapRow(lv, 0);
		MediaActivity docs = open(next(root, MediaActivity.class));
		AbsListView dl = docs.findViewById(R.id.lvMedia);
		// In Documenti, row 1 is an image opened in GalleryViewActivity.
		tapRow(dl, 1);
		assertEquals("files/logo.png", next(docs, GalleryViewActivity.class).getStringExtra("pathImage"));
		// An image path that cannot be loaded makes the gallery finish, and the latest dialog is
		// no longer showing.
		GalleryViewActivity missing = open(new Intent(app, GalleryViewActivity.class).putExtra("pathImage", "files/nessuna.png"));
		assertTrue(waitFor(missing::isFinishing));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tapRow(dl, 0);
		PdfViewerActivity pdf = open(next(docs, PdfViewerActivity.class));
		LinearLayout pages = pdf.findViewById(R.id.llPagine);
		// The page is rendered off the main thread; the wait ends when its single ImageView is
		// added.
		assertTrue(waitFor(() -> pages.getChildCount() == 1));
		Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
		// Samples every second pixel both ways and counts those with red below 128 as ink; more
		// than 20 such samples means text was drawn, not a blank page.
		int ink = 0;
		for (int y = 0; y < page.getHeight(); y += 2) {
			for (int x = 0; x < page.getWidth(); x += 2) {
				ink += Color.red(page.getPixel(x, y)) < 128 ? 1 : 0;
			}
		}
		assertTrue("the page's text is drawn", ink > 20);
	}

	@Test
	public void repositoryRefreshDownloadsOffTheMainThread() throws Exception {
		MediaActivity root = open(intentFor(105));
		// Requests are recorded from whichever threads fetch, so a thread-safe list is used.
		List<Thread> fetching = new CopyOnWriteArrayList<>();
		ResponseCache.setDefault(new ResponseCache() { // sees the thread of each request
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				// Returning null lets every request go to the network, so the cache only observes.
				fetching.add(Thread.currentThread());
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			root.findViewById(R.id.ivRefresh).performClick();
			// Idling 100 ms of main-looper time lets the refresh finish and restart MediaActivity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(MediaActivity.class.getName(), next(root).getComponent().getClassName());
			assertFalse(fetching.isEmpty());
			// None of the recorded requests ran on the main looper's thread.
			assertFalse(fetching.contains(Looper.getMainLooper().getThread()));
		} finally {
			// The default cache is process-wide, so it is cleared even when an assertion fails.
			ResponseCache.setDefault(null);
		}
	}

	@Test
	public void flickrPhotosOpenInTheViewerThatZoomsBrowsesAndSaves() throws Exception {
		FlickrActivity f = open(intentFor(106));
		AbsListView grid = f.findViewById(R.id.gallery);
		// The grid gets its adapter once the photo list has loaded.
		assertTrue(waitFor(() -> grid.getAdapter() != null));
		assertEquals(2, grid.getAdapter().getCount());
		tapRow(grid, 0);
		Intent i = next(f, ImageViewActivity.class);
		// The tapped photo's large image URL goes along with both URLs, so the viewer can browse
		// them.
		assertTrue(i.getStringExtra("image").endsWith("/53001_a1b2c3d4e5_b.jpg"));
		assertEquals(2, i.getStringArrayExtra("urls").length);

		ImageViewActivity v = open(i);
		ImageView image = v.findViewById(R.id.image);
		assertTrue(waitFor(() -> image.getDrawable() != null));
		float[] before = new float[9], after = new float[9];
		image.getImageMatrix().getValues(before);
		// Two taps at (50, 50) 100 ms apart form a double tap, which must double the matrix's
		// scale value at index 0.
		long t = SystemClock.uptimeMillis();
		for (long d : new long[] {0, 100}) {
			image.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 50, 50, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		}
		image.getImageMatrix().getValues(after);
		assertEquals(2 * before[0], after[0], 0.01);

		// From the first photo, next goes to the second, the next wraps to the first, and back
		// wraps to the last, the second, which is the file saved below.
		v.actionNext(null);
		v.actionNext(null); // wraps to the first
		v.actionBack(null); // wraps to the last
		// The storage permission is granted before the save button is tapped.
		shadowOf(v.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		v.findViewById(R.id.button_extra).performClick();
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals(v.getString(R.string.download_image_complete), ShadowToast.getTextOfLatestToast());
		// The file is expected in the public Pictures folder, in a subfolder named after the app.
		File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), v.getString(R.string.app_name)), "53002_f6e7d8c9b0_b.jpg");
		assertTrue(saved.length() > 0);
	}

	@Test
	public void creditsAndParticipantsListTheirEntries() throws Exception {
		CreditsActivity c = open(new Intent(app, CreditsActivity.class));
		assertEquals(Arrays.asList("Credits"), texts(c.findViewById(R.id.llOggetti)));
		PartecipantsActivity p = open(intentFor(114));
		// A participant row holds the name and the company in one text on two lines.
		assertEquals(Arrays.asList("Anna Bianchi\nStudio Bianchi"), rows(p.findViewById(R.id.lvList)));
	}

	@Test
	public void webArchiveIsUnzippedAtDownloadAndOpensOffline() throws Exception {
		// Object 1091's archive was already unzipped when the event loaded, and its page holds the
		// expected text.
		File page = new File(IoUtils.getWebArchivePath(1091));
		assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("Guida offline"));
		// With no active network the module opens the local copy through a file URL.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HtmlActivity h = open(intentFor(109));
		assertEquals("file://" + page.getPath(), shadowOf((WebView) h.findViewById(R.id.web_view)).getLastLoadedUrl());
		final Map<String, Object> guide = ApplicationData.findTipoOggetto(109).getOggetti().get(0);
		guide.put("Archivio Web", guide.remove("Url")); // the archive under its own key, no "Url"
		// With the path under the Archivio Web key, the intent still points at the local file.
		assertEquals("file://" + page.getPath(), intentFor(109).getStringExtra("url"));
	}
}
