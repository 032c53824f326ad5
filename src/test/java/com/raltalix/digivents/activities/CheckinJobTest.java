package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;
import com.google.gson.JsonObject;
import com.raltalix.digivents.R;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** QR check-in (sessions and scanner functions of the home) and beacon check-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckinJobTest extends JobBase {

	private HomeActivity home;

	private Intent tapFunction(long id) {
		final View button = new View(home);
		button.setTag(ApplicationData.findFunzione(id));
		home.getFunzioniClickListener().onClick(button);
		return shadowOf(home).getNextStartedActivity();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void scan(String code) throws Exception {
		final Intent capture = tapFunction(208);
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", code));
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !alert().equals(home.getString(R.string.no_session))
				&& !alert().contains(home.getString(R.string.please_wait))));
	}

	@Test
	public void qrCheckinRecordsTheScannedUserInThePickedSession() throws Exception {
		loadEvent();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertNull(tapFunction(208));
		assertEquals(home.getString(R.string.no_session), alert());

		final Intent pick = tapFunction(209);
		final Activity popup = Robolectric.buildActivity(PopupListActivity.class, pick).setup().get();
		final ListView lv = (ListView) popup.findViewById(R.id.lvList);
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		shadowOf(home).receiveResult(pick, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

		scan("QR-9002");
		assertEquals(home.getString(R.string.checkin_ok), alert());
		final JsonObject mov = expo().getAsJsonArray("Movimenti").get(1).getAsJsonObject();
		assertEquals(9002, mov.get("IdEvtUser").getAsLong());
		assertEquals(402, mov.get("IdSessione").getAsLong());

		ShadowAlertDialog.reset();
		scan("QR-9002");
		assertTrue(alert().startsWith("103"));
	}

	private static int icon(ListView lv, int row) {
		final View v = lv.getAdapter().getView(row, null, lv);
		return shadowOf(((ImageView) v.findViewById(R.id.ivImage)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void beaconCheckinWhenTheSessionBeaconIsSeen() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(ApplicationData.APPLICATION.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(ApplicationData.APPLICATION).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		loadEvent();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		final ActivityController<BeaconSessionListActivity> list = Robolectric.buildActivity(BeaconSessionListActivity.class, tapFunction(230)).setup();
		final ListView lv = (ListView) list.get().findViewById(R.id.lvList);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(R.drawable.red, icon(lv, 1));

		lv.performItemClick(null, 1, 1);
		final BeaconLoginStatusActivity status = Robolectric.buildActivity(BeaconLoginStatusActivity.class,
				shadowOf(list.get()).getNextStartedActivity()).setup().get();
		IBeaconManager.radioSees(new IBeacon("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 100, 2, 1, 0.4, -60));
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(status.getString(R.string.beacon_checkin, "Expo Demo", "mario.rossi", "Ingresso Sala B"), alert());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> alert().equals(status.getString(R.string.checkin_ok))));
		assertEquals(status.getString(R.string.beacon_checkinok), ((TextView) status.findViewById(R.id.tvStatus)).getText().toString());
		final JsonObject mov = expo().getAsJsonArray("Movimenti").get(1).getAsJsonObject();
		assertEquals(9001, mov.get("IdEvtUser").getAsLong());
		assertEquals(402, mov.get("IdSessione").getAsLong());

		list.stop().restart();
		assertEquals(R.drawable.verde, icon(lv, 1));
		assertEquals(R.drawable.red, icon(lv, 0));
	}
}
