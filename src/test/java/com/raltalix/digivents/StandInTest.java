/*
 * Base for Robolectric tests that run the app against a StandInServer started for each test. Setup
 * points ApplicationData's static URLs and file directory at that server and at a temporary
 * folder, resets the static state a new process would have, and logs in. Subclasses then load
 * event 501 through loadEvent or openHome, open screens through open so that teardown can close
 * them, and wait for the app's background threads through waitFor, next and awaitWorkers. Teardown
 * closes those screens, waits for the app's threads, stops the server and clears the user again.
 */
package com.raltalix.digivents;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.services.BeaconService;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.synchro.CacheControl;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.OutsideRouting;
import stubs.server.StandInServer;

/** A fresh run of the app against the stand-in server, and the steps its screens take (load event 501, log in, open, tap). */
public abstract class StandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected StandInServer server;
	protected HomeActivity home;
	/**
	 * Only screens built through open are closed in teardown; screens built directly with
	 * Robolectric are not in this list.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, new File("stubs/data"));
		OutsideRouting.install(server.port());
		// Set before anything reads them, so every request in this test reaches this test's server
		// port.
		ApplicationData.BASE_URL = "http://127.0.0.1:" + server.port() + "/";
		ApplicationData.PUBLIC_PAHT_URL = ApplicationData.BASE_URL;
		ConfigConstants.WEBSERVICE_QUESTIONARI = ApplicationData.BASE_URL + "questionari/";
		ApplicationData.FILES_DIR = tmp.getRoot().getPath();
		ApplicationData.LINGUA = "IT";
		// what a new process starts with
		ApplicationData.ID_EVENTO(0);
		ApplicationData.GROUPS(null, false);
		ApplicationData.USER(null);
		ApplicationData.ID_USER(null); // downloadAll takes USER_FULL from the users by this id
		ApplicationData.USER_FULL(null);
		ApplicationData.setEvento(null);
		ApplicationData.setEventi(null);
		ApplicationData.setParametriEvento(null);
		ApplicationData.setMyAgendaView(null);
		ApplicationData.BEACONLOGOUT();
		// Ends any beacon session and scanning left over from an earlier test.
		BeaconService.getInstance().stop(ApplicationData.APPLICATION);
		ConfigConstants.ASK_PWD = true;
		// The chained assignment turns all three login options off together.
		ConfigConstants.ALLOW_NEW_USER = ConfigConstants.USE_QRCODE_LOGIN = ConfigConstants.USE_SOCIAL_LOGIN = false;
		newRun();
		// The login runs after the reset, against this test's server.
		IoUtils.login(ApplicationData.APPLICATION);
	}

	/** Closes the opened screens (their local broadcasts would reach the next tests) and lets the app's workers end before the server goes. */
	@After
	public void stopServer() throws Exception {
		for (ActivityController<?> c : opened) {
			// Screens are taken down in the order they were opened.
			c.pause().stop().destroy();
		}
		// Waits before the server stops, so no app worker is left mid-request when its port
		// closes.
		awaitWorkers();
		server.stop();
		ApplicationData.USER(null);
		ApplicationData.ID_USER(null);
		ApplicationData.USER_FULL(null);
		ApplicationData.GROUPS(null, false);
	}

	/** Lets the app's worker threads (home refresh, login, update) end. */
	protected static void awaitWorkers() throws InterruptedException {
		// getAllStackTraces is a snapshot, so threads started after this call are not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				// Any other thread with a frame in the app's own package is joined for at most 20
				// s; the break ends the frame scan, so each thread is joined only once.
				if (t != Thread.currentThread() && e.getClassName().startsWith("com.raltalix.digivents")) {
					t.join(20000);
					break;
				}
			}
		}
	}

	/** What a new start of the app drops: the singletons with their stored cache dates and statistics. */
	protected static void newRun() throws Exception {
		for (Class<?> c : new Class<?>[] { CacheControl.class, StatsManager.class }) {
			// Each singleton keeps its instance in a private static field named me; setting that
			// field to null drops the instance together with its stored state.
			final Field me = c.getDeclaredField("me");
			me.setAccessible(true);
			me.set(null, null);
		}
		// The downloader's static cache is cleared as well.
		ContentDownloader.cache = null;
	}

	/** Event 501 in the server's live data. */
	protected JsonObject expo() {
		// Tests edit this object before loading, to change what the app receives, and read it
		// afterwards to see what the app sent.
		return server.data().getAsJsonArray("Eventi").get(0).getAsJsonObject();
	}

	/** Loads event 501 and its contents as SplashActivity does, the user (null: nobody) first logged in as LoginActivity does. */
	protected static void loadEvent(String user, String password) throws Exception {
		ApplicationData.ID_EVENTO(501);
		if (user != null) {
			// Authentication comes first; the AUTH_COOKIE preference used for the user request is
			// read only after it.
			final ContentDownloader.AuthRes ar = (ContentDownloader.AuthRes) ContentDownloader.authenticateUser(user, password, "");
			ApplicationData.GROUPS(ar.getGroups(), false);
			ApplicationData.USER(user);
			ApplicationData.PASSWORD(password);
			ApplicationData.ID_USER(ar.getIdUser());
			final String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
			// The user id is sent as text, for example 9001 as "9001", together with event 501.
			ApplicationData.USER_FULL(ServiceFactory.getService().getUser(cookie, "" + ar.getIdUser(), 501).execute().body().result);
		}
		ApplicationData.getEvento();
		ApplicationData.getParametriEvento();
		ContentDownloader.downloadAll(false, false);
	}

	/** Loads event 501 with the user (null: nobody) and opens the home screen, once its refresh of the contents has ended. */
	protected HomeActivity openHome(String user, String password) throws Exception {
		loadEvent(user, password);
		home = open(HomeActivity.class, null);
		awaitWorkers();
		return home;
	}

	/** Opens the screen (with the intent, or a plain one) as Android does; it is closed after the test. */
	protected <T extends Activity> T open(Class<T> c, Intent i) {
		// Without an intent, an explicit one for the class is built.
		final ActivityController<T> ac = Robolectric.buildActivity(c, i == null ? new Intent(ApplicationData.APPLICATION, c) : i);
		opened.add(ac);
		return ac.setup().get();
	}

	/** Taps the screen's button of the function; gives what it started. */
	protected static Intent tapFunction(DeaActivity screen, long id) {
		// A bare View that carries the function found by findFunzione as its tag is passed to the
		// listener instead of the screen's own button.
		final View button = new View(screen);
		button.setTag(ApplicationData.findFunzione(id));
		screen.getFunzioniClickListener().onClick(button);
		// Null if the tap started nothing.
		return shadowOf(screen).getNextStartedActivity();
	}

	/** A device with Bluetooth LE on and location allowed (before the event loads). */
	protected static void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(ApplicationData.APPLICATION.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(ApplicationData.APPLICATION).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
	}

	/** Presses a button of the latest alert dialog. */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling afterwards runs whatever the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or 20 seconds pass (the app works on other threads). */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 2000 passes with a 10 ms sleep each, so about 20 s plus looper time. The
		// condition is checked once more at the end, so a change in the last pass still counts.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	/** The next screen the activity starts (waiting for its workers). */
	protected static Intent next(Activity a) throws InterruptedException {
		// peek leaves the intent in place; it is consumed only after the wait succeeds.
		assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		return shadowOf(a).getNextStartedActivity();
	}
}
