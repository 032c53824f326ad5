/*
 * Tests check-in in Robolectric on top of StandInTest's home screen and its expo() JSON, whose
 * "Movimenti" and "SessioniCheckin" arrays are read and edited directly. A QR check-in needs a
 * session picked through PopupListActivity first; each scan result is then delivered back to the
 * home activity, and the latest alert is read. A beacon check-in goes through
 * BeaconSessionListActivity and BeaconLoginStatusActivity, reacting to a beacon reported by the
 * radio or broadcast under BeaconsManager.FILTER_NAME. lastMovement expects exactly one new
 * movement after the expo's first one.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;
import com.google.gson.JsonObject;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.components.BeaconsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.DeaBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

/** QR check-in (the sessions and scanner functions) and beacon check-in, recorded by the server. */
@RunWith(RobolectricTestRunner.class)
public class CheckinJobTest extends StandInTest {

	/**
	 * Reads the message of the most recent alert dialog as plain text.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private JsonObject lastMovement() {
		// Checking the size first makes a duplicate or missing check-in fail here rather than read
		// the wrong entry.
		assertEquals(2, expo().getAsJsonArray("Movimenti").size());
		return expo().getAsJsonArray("Movimenti").get(1).getAsJsonObject();
	}

	private void scan(String code) throws Exception {
		// Clearing the previous alert means the wait below can only see this scan's outcome.
		ShadowAlertDialog.reset();
		// Function 208 is the scanner; the result is delivered against the intent it started, with
		// the code in the data extra.
		shadowOf(home).receiveResult(tapFunction(home, 208), Activity.RESULT_OK, new Intent().putExtra("data", code));
		// A please_wait dialog shows first, so the wait lasts until its message is replaced by the
		// outcome.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !alert().equals(home.getString(R.string.please_wait))));
	}

	@Test
	public void qrCheckinRecordsTheScannedUserInThePickedSession() throws Exception {
		openHome("mario.rossi", "mario123");
		// With no session picked yet, the scanner starts nothing and home alerts no_session
		// instead.
		assertNull(tapFunction(home, 208));
		assertEquals(home.getString(R.string.no_session), alert());

		// Function 209 opens the session picker; clicking row 1 and relaying the picker's result
		// to home selects session 402, which the movement records later.
		final Intent pick = tapFunction(home, 209);
		final Activity popup = Robolectric.buildActivity(PopupListActivity.class, pick).setup().get();
		((ListView) popup.findViewById(R.id.lvList)).performItemClick(null, 1, 1);
		shadowOf(home).receiveResult(pick, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

		scan("QR-9002");
		assertEquals(home.getString(R.string.checkin_ok), alert());
		assertEquals(9002, lastMovement().get("IdEvtUser").getAsLong());
		assertEquals(402, lastMovement().get("IdSessione").getAsLong());
		// Scanning the same code again is refused with the server's 103 message, and no movement
		// is added.
		scan("QR-9002");
		assertEquals("103 Check-in già effettuato", alert());
	}

	/**
	 * Reads which drawable resource the row's icon came from: red before a session is checked in,
	 * verde after.
	 */
	private static int icon(ListView lv, int row) {
		final ImageView iv = (ImageView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.ivImage);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void beaconCheckinWhenTheSessionBeaconIsSeen() throws Exception {
		bluetoothOn();
		openHome("mario.rossi", "mario123");
		// Function 230 opens the beacon session list; setup runs it through resume, where both
		// sessions are listed.
		final ActivityController<BeaconSessionListActivity> list = Robolectric.buildActivity(BeaconSessionListActivity.class, tapFunction(home, 230)).setup();
		final ListView lv = (ListView) list.get().findViewById(R.id.lvList);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(R.drawable.red, icon(lv, 1));

		// Row 1 starts the status screen, which is built here from the intent the list started.
		lv.performItemClick(null, 1, 1);
		final Activity status = Robolectric.buildActivity(BeaconLoginStatusActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
		// A beacon with the session's UUID, major 100 and minor 2 is reported; the status screen
		// answers with a confirmation alert naming the event, the user and the session.
		IBeaconManager.radioSees(new IBeacon("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 100, 2, 1, 0.4, -60));
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(status.getString(R.string.beacon_checkin, "Expo Demo", "mario.rossi", "Ingresso Sala B"), alert());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> alert().equals(status.getString(R.string.checkin_ok))));
		assertEquals(status.getString(R.string.beacon_checkinok), ((TextView) status.findViewById(R.id.tvStatus)).getText().toString());
		assertEquals(9001, lastMovement().get("IdEvtUser").getAsLong());
		assertEquals(402, lastMovement().get("IdSessione").getAsLong());

		// Stopping and restarting the list reloads its rows, so row 1 now shows verde while row 0
		// stays red.
		list.stop().restart();
		assertEquals(R.drawable.verde, icon(lv, 1));
		assertEquals(R.drawable.red, icon(lv, 0));
	}

	/** The beacon of session 402 as the beacon manager broadcasts it. */
	private static void beaconSeen() {
		// Same UUID, major and minor as session 402's beacon. sendBroadcastSync delivers the list
		// at once, and the idle then runs whatever the receivers posted.
		final DeaBeacon b = new DeaBeacon();
		b.setUdid("F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
		b.setMajor(100);
		b.setMinor(2);
		final ArrayList<DeaBeacon> seen = new ArrayList<>(Collections.singletonList(b));
		LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcastSync(new Intent(BeaconsManager.FILTER_NAME).putParcelableArrayListExtra("beacons", seen));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theOneBeaconSessionOpensOnceAndIsCheckedInOnlyWhenTheServerRecordsIt() throws Exception {
		bluetoothOn();
		// Marking the first session with Stato false leaves one beacon session, 402, which the
		// list opens on its own.
		expo().getAsJsonArray("SessioniCheckin").get(0).getAsJsonObject().addProperty("Stato", false);
		openHome("mario.rossi", "mario123");
		final ActivityController<BeaconSessionListActivity> list = Robolectric.buildActivity(BeaconSessionListActivity.class, tapFunction(home, 230)).setup();
		final Intent detail = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(402, detail.getLongExtra("idSessione", 0));

		// a status screen closed other than by back hears no more beacons
		Robolectric.buildActivity(BeaconLoginStatusActivity.class, detail).setup().pause().stop().destroy();
		// Reset so that any alert found below can only come from this broadcast.
		ShadowAlertDialog.reset();
		beaconSeen();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the server refuses the check-in: the session stays not checked in
		final Activity status = Robolectric.buildActivity(BeaconLoginStatusActivity.class, detail).setup().get();
		beaconSeen();
		// Removing the second SessioniCheckin entry before confirming leads the server to refuse,
		// answered with the _102 message.
		expo().getAsJsonArray("SessioniCheckin").remove(1);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> alert().equals(status.getString(R.string._102))));

		// back on the list: it stays, with the session not checked in
		list.stop().restart();
		// After the restart the list starts no screen again, and its one row stays red.
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		final ListView lv = (ListView) list.get().findViewById(R.id.lvList);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(R.drawable.red, icon(lv, 0));
	}
}
