package com.raltalix.digivents.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.CacheControl;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** Setup of the start, event and login job tests: the stand-in server and a fresh run of the app. */
public abstract class EventJobBase {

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
		// what a new process starts with
		ApplicationData.ID_EVENTO(0);
		ApplicationData.GROUPS(null, false);
		ApplicationData.USER_FULL(null);
		ApplicationData.setEvento(null);
		ApplicationData.setEventi(null);
		ApplicationData.setParametriEvento(null);
		ConfigConstants.ASK_PWD = true;
		ConfigConstants.ALLOW_NEW_USER = ConfigConstants.USE_QRCODE_LOGIN = ConfigConstants.USE_SOCIAL_LOGIN = false;
		ContentDownloader.cache = null;
		final Field me = CacheControl.class.getDeclaredField("me");
		me.setAccessible(true);
		me.set(null, null);
	}

	@After
	public void stopServer() {
		// destroyed screens leave the (process-wide) local broadcasts of the next tests
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		server.stop();
	}

	private final List<ActivityController<?>> opened = new ArrayList<>();

	/** Opens the screen (with the intent, or a plain one) as Android does. */
	protected <T extends Activity> T open(Class<T> c, Intent i) {
		final ActivityController<T> ac = Robolectric.buildActivity(c, i == null ? new Intent(ApplicationData.APPLICATION, c) : i);
		opened.add(ac);
		return ac.setup().get();
	}

	/** Runs the main looper until the condition holds (the screens work on background threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean ok = condition.getAsBoolean();
		for (int i = 0; i < 1500 && !ok; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			ok = condition.getAsBoolean();
		}
		assertTrue(ok);
	}

	/** The next screen the activity starts. */
	protected static Intent next(Activity a) throws InterruptedException {
		final Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}
}
