package com.raltalix.digivents.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.JobBase;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** BeaconService: a configured beacon near the device gives its message once, on screen and as a push. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMessageJobTest extends JobBase {

	@Test
	public void nearBeaconShowsItsMessageAndSendsItOnce() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(ApplicationData.APPLICATION.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(ApplicationData.APPLICATION).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		final ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(ApplicationData.APPLICATION, HomeActivity.class);
		shadowOf((ActivityManager) ApplicationData.APPLICATION.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		loadEvent();
		final IBeacon salaA = new IBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1, 1, 0.3, -55);

		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		IBeaconManager.radioSees(salaA);
		final JsonArray pushes = server.data().getAsJsonArray("Push");
		assertTrue(waitFor(() -> pushes.size() == 1));
		final String msg = "Ciao Mario, benvenuto in Sala A a Expo Demo";
		assertEquals(msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		final JsonObject push = pushes.get(0).getAsJsonObject();
		assertEquals(msg, push.get("text").getAsString());
		assertEquals("Benvenuto", push.get("subject").getAsString());
		assertEquals("9001", push.get("IdUtente").getAsString());

		// the next screen stops and starts the service again; the beacon is still near
		home.pause().stop().destroy();
		ShadowAlertDialog.reset();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		IBeaconManager.radioSees(salaA);
		IBeaconManager.radioSees(salaA);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pushes.size());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
