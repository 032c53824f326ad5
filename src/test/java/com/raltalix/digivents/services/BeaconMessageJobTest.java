/*
 * Runs BeaconService through HomeActivity with a beacon that IBeaconManager.radioSees reports. The
 * configured beacon must give one dialog and one push posted to the server's Push array. Once the
 * screen closes and a new one restarts the service, seeing the beacon again must give neither. The
 * running task list is faked before Home opens, so HomeActivity appears as the top activity.
 */
package com.raltalix.digivents.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** BeaconService: a configured beacon near the device gives its message once, on screen and as a push. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMessageJobTest extends StandInTest {

	@Test
	public void nearBeaconShowsItsMessageAndSendsItOnce() throws Exception {
		bluetoothOn();
		final ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(ApplicationData.APPLICATION, HomeActivity.class);
		// HomeActivity is set as the top task before any beacon is seen.
		shadowOf((ActivityManager) ApplicationData.APPLICATION.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		openHome("mario.rossi", "mario123");
		// Same UUID as the beacon that DownloadJobTest finds configured for the event.
		final IBeacon salaA = new IBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1, 1, 0.3, -55);
		IBeaconManager.radioSees(salaA);
		final JsonArray pushes = server.data().getAsJsonArray("Push");
		// The push landing on the server is waited on; by then the dialog has been shown.
		assertTrue(waitFor(() -> pushes.size() == 1));
		final String msg = "Ciao Mario, benvenuto in Sala A a Expo Demo";
		// The dialog shows the configured text filled in with the user's name, the room and the
		// event name; the push carries the same text.
		assertEquals(msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		final JsonObject push = pushes.get(0).getAsJsonObject();
		assertEquals(msg, push.get("text").getAsString());
		assertEquals("Benvenuto", push.get("subject").getAsString());
		// The push goes to the logged-in user's id, as a string.
		assertEquals("9001", push.get("IdUtente").getAsString());

		// a screen closed stops the service, the next one starts it again; the beacon is still near
		Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
		// Clears the dialog record, so any new dialog would fail the null check below.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(HomeActivity.class).setup();
		IBeaconManager.radioSees(salaA);
		// Seen twice after the restart; neither sighting may send again.
		IBeaconManager.radioSees(salaA);
		// There is no condition to wait on when nothing must happen, so a fixed sleep and a
		// drained main looper give a late push or dialog the chance to appear.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pushes.size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
