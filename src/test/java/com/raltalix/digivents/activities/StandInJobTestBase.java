package com.raltalix.digivents.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.CacheControl;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** A fresh run of the app against the stand-in server, with event 501 loaded as SplashActivity loads it. */
public abstract class StandInJobTestBase {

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
		ApplicationData.setEvento(null);
		ApplicationData.setParametriEvento(null);
		ApplicationData.ID_USER(null);
		ApplicationData.USER_FULL(null);
		ApplicationData.setMyAgendaView(null);
		setStatic(CacheControl.class, "me", null);
		setStatic(StatsManager.class, "me", null);
		ContentDownloader.cache = null;
		IoUtils.login(ApplicationData.APPLICATION);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs the user in as LoginActivity does (null: nobody), then loads event 501. */
	protected void loadEvent(String user, String password) throws Exception {
		ApplicationData.ID_EVENTO(501);
		if (user != null) {
			final ContentDownloader.AuthRes ar = (ContentDownloader.AuthRes) ContentDownloader.authenticateUser(user, password, "");
			ApplicationData.LOGGED = true;
			ApplicationData.GROUPS(ar.getGroups(), false);
			ApplicationData.USER(user);
			ApplicationData.PASSWORD(password);
			ApplicationData.ID_USER(Long.valueOf(ar.getIdUser()));
		}
		ApplicationData.getEvento();
		ApplicationData.getParametriEvento();
		ContentDownloader.downloadAll(false, false);
	}

	/** Event 501 in the server's live data. */
	protected JsonObject expo() {
		return server.data().getAsJsonArray("Eventi").get(0).getAsJsonObject();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		final Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Presses a button of the latest alert dialog. */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work done on worker threads). */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}
}
