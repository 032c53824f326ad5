package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.raltalix.digivents.R;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
