package com.raltalix.digivents.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.synchro.CacheControl;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** Setup of the screen job tests: the stand-in server, the app pointed at it, a fresh run without user. */
abstract class JobTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, new File("stubs/data"));
		ApplicationData.BASE_URL = "http://127.0.0.1:" + server.port() + "/";
		ApplicationData.PUBLIC_PAHT_URL = ApplicationData.BASE_URL;
		ConfigConstants.WEBSERVICE_QUESTIONARI = ApplicationData.BASE_URL + "questionari/";
		ApplicationData.FILES_DIR = tmp.getRoot().getPath();
		ApplicationData.LINGUA = "IT";
		ApplicationData.ID_EVENTO(0);
		ApplicationData.GROUPS(null, false);
		ApplicationData.ID_USER(null); // downloadAll takes USER_FULL from the users by this id
		ApplicationData.USER_FULL(null);
		ApplicationData.setEvento(null);
		ApplicationData.setParametriEvento(null);
		final Field me = CacheControl.class.getDeclaredField("me");
		me.setAccessible(true);
		me.set(null, null);
		ContentDownloader.cache = null;
		IoUtils.login(ApplicationData.APPLICATION);
	}

	/** Lets the app's workers (home refresh, login, update) end before the server goes. */
	@After
	public void stopServer() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (t != Thread.currentThread() && e.getClassName().startsWith("com.raltalix.digivents")) {
					t.join(20000);
					break;
				}
			}
		}
		server.stop();
	}

	/** Event 501 in the server's data. */
	protected JsonObject expo() {
		return server.data().getAsJsonArray("Eventi").get(0).getAsJsonObject();
	}

	/** Loads event 501 and its contents as SplashActivity does. */
	protected static void load() {
		ApplicationData.ID_EVENTO(501);
		ApplicationData.getEvento();
		ApplicationData.getParametriEvento();
		ContentDownloader.downloadAll(false, false);
	}

	/** What LoginActivity keeps of a right user of event 501. */
	protected static void logIn(String user, String password) throws Exception {
		ApplicationData.ID_EVENTO(501);
		final ContentDownloader.AuthRes ar = (ContentDownloader.AuthRes) ContentDownloader.authenticateUser(user, password, "");
		ApplicationData.GROUPS(ar.getGroups(), false);
		ApplicationData.USER(user);
		ApplicationData.ID_USER(ar.getIdUser());
		final String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
		ApplicationData.USER_FULL(ServiceFactory.getService().getUser(cookie, "" + ar.getIdUser(), 501).execute().body().result);
	}

	protected static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i == null ? new Intent(ApplicationData.APPLICATION, c) : i).setup().get();
	}

	/** Runs the main looper until the condition holds or the seconds pass. */
	protected static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < seconds * 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	/** The screen the activity started next (waiting for its workers), or null. */
	protected static Intent started(Activity a, int seconds) throws InterruptedException {
		waitFor(seconds, () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}
}
