package com.raltalix.digivents.activities;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Utility;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.server.OutsideRouting;
import stubs.server.StandInServer;

/** The stand-in server with event 501, mario.rossi logged in (as LoginActivity) and the event loaded (as SplashActivity). */
public abstract class JobBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected StandInServer server;
	protected HomeActivity home;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, new File("stubs/data"));
		OutsideRouting.install(server.port());
		ApplicationData.BASE_URL = "http://127.0.0.1:" + server.port() + "/";
		ApplicationData.PUBLIC_PAHT_URL = ApplicationData.BASE_URL;
		ConfigConstants.WEBSERVICE_QUESTIONARI = ApplicationData.BASE_URL + "questionari/";
		ApplicationData.FILES_DIR = tmp.getRoot().getPath();
		ApplicationData.LINGUA = "IT";
		ApplicationData.setEvento(null);
		ApplicationData.setParametriEvento(null);
		final Field me = CacheControl.class.getDeclaredField("me");
		me.setAccessible(true);
		me.set(null, null);
		ContentDownloader.cache = null;
		ApplicationData.BEACONLOGOUT();
		BeaconService.getInstance().stop(ApplicationData.APPLICATION);
		IoUtils.login(ApplicationData.APPLICATION);
	}

	@After
	public void stopServer() {
		server.stop();
		ApplicationData.USER(null);
		ApplicationData.ID_USER(null);
		ApplicationData.USER_FULL(null);
		ApplicationData.GROUPS(null, false);
	}

	protected void loadEvent() throws Exception {
		ApplicationData.ID_EVENTO(501);
		ApplicationData.GROUPS("11,12", false);
		ApplicationData.USER("mario.rossi");
		ApplicationData.ID_USER(9001L);
		ApplicationData.USER_FULL(ServiceFactory.getService().getUser(
				Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE"), "9001", 501).execute().body().result);
		ApplicationData.getEvento();
		ApplicationData.getParametriEvento();
		ContentDownloader.downloadAll(false, false);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** A device with Bluetooth LE on and location allowed (before loadEvent). */
	protected static void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(ApplicationData.APPLICATION.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(ApplicationData.APPLICATION).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
	}

	/** Taps the home button of the function; gives what it started. */
	protected Intent tapFunction(long id) {
		final View button = new View(home);
		button.setTag(ApplicationData.findFunzione(id));
		home.getFunzioniClickListener().onClick(button);
		return shadowOf(home).getNextStartedActivity();
	}

	protected JsonObject expo() {
		return server.data().getAsJsonArray("Eventi").get(0).getAsJsonObject();
	}

	/** Runs the main looper until the condition holds (work runs on other threads). */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}
}
