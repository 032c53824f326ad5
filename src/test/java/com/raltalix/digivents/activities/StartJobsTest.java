/*
 * Follows the app's start. SplashActivity is run with a saved event code, with an event that needs
 * login, and offline with nothing cached. SceltaEventoActivity takes a code, EventiActivity lists,
 * filters and unlocks a private event by password, and a home function switches event without
 * naming one. Screens are chained by feeding the intent from next() into open(), so each step runs
 * as the previous screen asked. dialogText reads an AlertDialog's message view, or gives null when
 * there is no dialog.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** App start, event by code and event list against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends StandInTest {

	/**
	 * Null-safe on the dialog only; it expects android.R.id.message to be present in it.
	 */
	private static String dialogText(AlertDialog d) {
		return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void savedEventStartLoadsTheEventAndOpensHome() throws Exception {
		Utility.saveUserPreference(ApplicationData.APPLICATION, "__CODE__", "501");
		// Even with a saved code the splash goes to the code screen first; that screen returns to
		// the splash, which then opens Home.
		final Intent toCode = next(open(SplashActivity.class, null));
		assertEquals(SceltaEventoActivity.class.getName(), toCode.getComponent().getClassName());
		final Intent toSplash = next(open(SceltaEventoActivity.class, toCode));
		final Intent home = next(open(SplashActivity.class, toSplash));
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("Expo Demo", ApplicationData.getEvento().getDenominazione());
		// Fifteen home functions, the same count DownloadJobTest gets after the group and icon
		// filtering.
		assertEquals(15, ApplicationData.findFunzioniHome().size());
	}

	@Test
	public void eventNeedingLoginStartsAtLogin() throws Exception {
		ApplicationData.ID_EVENTO(502);
		final Intent login = next(open(SplashActivity.class, null));
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen is told to come back to the splash through clazz.
		assertEquals(SplashActivity.class.getName(), login.getStringExtra("clazz"));
	}

	@Test
	public void offlineWithoutCacheSaysSoAndCloses() throws Exception {
		ApplicationData.ID_EVENTO(501);
		// The event is read while the server still runs; then the server stops and no network is
		// active, so the splash has event data but no contents.
		ApplicationData.setEvento(ContentDownloader.readEvento());
		server.stop();
		shadowOf((ConnectivityManager) ApplicationData.APPLICATION.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final SplashActivity splash = open(SplashActivity.class, null);
		assertEquals(splash.getString(R.string.no_data_no_internet), ShadowToast.getTextOfLatestToast());
		// The splash toasts no_data_no_internet and finishes itself.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void eventCodeLoadsTheEventOrSaysTheCodeIsWrong() throws Exception {
		final SceltaEventoActivity a = open(SceltaEventoActivity.class, null);
		final EditText code = (EditText) a.findViewById(R.id.etIdEvento);
		code.setText("NOPE99");
		// entra is called directly with the field as its view; a wrong code shows the error dialog
		// and starts nothing.
		a.entra(code);
		assertTrue(waitFor(() -> a.getString(R.string.codice_evento_errato).equals(dialogText(ShadowAlertDialog.getLatestAlertDialog()))));
		assertNull(shadowOf(a).getNextStartedActivity());

		code.setText("EXPO24");
		a.entra(code);
		assertEquals(SplashActivity.class.getName(), next(a).getComponent().getClassName());
		assertEquals(501, ApplicationData.ID_EVENTO());
		// A right code sets the event id and saves it as the __CODE__ preference, the one the
		// first test presets.
		assertEquals("501", Utility.loadUserPreference(a, "__CODE__"));
	}

	@Test
	public void eventListFiltersAndAsksThePasswordOfAPrivateEvent() throws Exception {
		final EventiActivity a = open(EventiActivity.class, null);
		final ListView list = (ListView) a.findViewById(R.id.lvEventi);
		// The list fills asynchronously, and the server holds two events.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		((EditText) a.findViewById(R.id.etSearch)).setText("riserv");
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
		assertEquals("Convention Riservata", ((com.raltalix.digivents.dto.Evento) list.getAdapter().getItem(0)).getDenominazione());

		shadowOf(list).performItemClick(0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.insert_password), dialogText(ask));
		((EditText) shadowOf(ask).getView()).setText("sbagliata");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle() runs the main looper so the toast posted after the click is shown before it is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
		// A wrong password toasts invalid_password and stays on the list.
		assertNull(shadowOf(a).getNextStartedActivity());

		shadowOf(list).performItemClick(0);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("segreto");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(SplashActivity.class.getName(), next(a).getComponent().getClassName());
		// The right password opens the splash for the private event's id.
		assertEquals(502, ApplicationData.ID_EVENTO());
	}

	@Test
	public void aLonePrivateEventIsListedAndAsksItsPassword() throws Exception {
		server.data().getAsJsonArray("Eventi").remove(0); // the private event is the only one
		final EventiActivity a = open(EventiActivity.class, null);
		final ListView list = (ListView) a.findViewById(R.id.lvEventi);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		// Even when it is the only event, the private one is not opened automatically; it waits
		// for a click and then asks its password.
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(list).performItemClick(0);
		assertEquals(a.getString(R.string.insert_password), dialogText(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void switchEventWithoutAnEventIdShowsTheEventList() throws Exception {
		for (com.google.gson.JsonElement o : expo().getAsJsonArray("Oggetti")) {
			o.getAsJsonObject().remove("Id Evento"); // the switch names no event
		}
		Utility.saveUserPreference(ApplicationData.APPLICATION, "__CODE__", "501");
		// Function 218 is the event switch; tapFunction gives the intent it started.
		final Intent list = tapFunction(openHome("mario.rossi", "mario123"), 218);
		assertEquals(EventiActivity.class.getName(), list.getComponent().getClassName());
		final EventiActivity a = open(EventiActivity.class, list);
		// Opened this way, the list stays on screen rather than jumping to an event, and it still
		// fills.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(waitFor(() -> ((ListView) a.findViewById(R.id.lvEventi)).getAdapter() != null));
	}
}
