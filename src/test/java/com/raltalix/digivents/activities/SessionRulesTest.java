/*
 * Checks session handling across restarts and pushes. A login is made on LoginActivity, and a
 * restart is imitated by clearing ApplicationData's private static session fields through
 * reflection. An account is expired by its end date when HomeActivity opens. A push marked
 * content-available must raise no notification and must not be stored. login() opens LoginActivity
 * the way the start does, with clazz naming the screen to return to, and gives the intent it
 * starts next.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.onesignal.OneSignal;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The rules of a session and its messages: the remembered login, the account's end date, the silent push. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest extends StandInTest {

	/** Logs in on LoginActivity as the start opens it; gives the screen it goes on to. */
	private Intent login(String user, String pass, boolean remember) throws Exception {
		// The clazz extra names SplashActivity as the screen to return to after login, which the
		// first assertion of the remembered-login test checks.
		final LoginActivity login = open(LoginActivity.class, new Intent(ApplicationData.APPLICATION, LoginActivity.class)
				.putExtra("clazz", SplashActivity.class.getName()));
		((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(remember);
		((EditText) login.findViewById(R.id.edUsername)).setText(user);
		((EditText) login.findViewById(R.id.edPassword)).setText(pass);
		// The click makes the login happen; next() then gives the screen it started.
		login.findViewById(R.id.btnLogin).performClick();
		return next(login);
	}

	@Test
	public void rememberedLoginKeepsItsUserOnTheNextStartAnUnrememberedOneDoesNot() throws Exception {
		ApplicationData.ID_EVENTO(502); // needs authentication
		ApplicationData.getEvento();
		for (boolean remember : new boolean[] { true, false }) {
			assertEquals(SplashActivity.class.getName(), login("luca.verdi", "luca789", remember).getComponent().getClassName());
			final long id = ApplicationData.ID_USER();
			for (String session : new String[] { "groups", "user", "password", "idUser" }) { // a new start of the app
				// The session lives in private static fields, so they are reset through
				// reflection: null for the strings, and 0L for idUser, the value ID_USER reports
				// for nobody.
				final Field f = ApplicationData.class.getDeclaredField(session);
				f.setAccessible(true);
				f.set(null, session.equals("idUser") ? (Object) 0L : null);
			}
			final Intent i = next(open(SplashActivity.class, null));
			// A remembered login lets the splash restore the user and go Home. Without it, the
			// splash goes to login with the defaults: "unkwnown" as user, an empty password and id
			// 0.
			assertEquals((remember ? HomeActivity.class : LoginActivity.class).getName(), i.getComponent().getClassName());
			assertEquals(remember ? "luca.verdi" : "unkwnown", ApplicationData.USER());
			assertEquals(remember ? "luca789" : "", ApplicationData.PASSWORD());
			assertEquals(remember ? id : 0, ApplicationData.ID_USER());
		}
	}

	@Test
	public void accountPastItsEndDateIsLoggedOutWhenHomeOpens() throws Exception {
		// The first user gets an end date in the past in the server data before loadEvent, so the
		// downloaded account carries it.
		expo().getAsJsonArray("Utenti").get(0).getAsJsonObject().addProperty("DataCessazioneUtente", "2020-01-01T00:00:00");
		loadEvent(null, null);
		login("mario.rossi", "mario123", false);
		// Groups set by the login show that a session existed before Home checks the end date.
		assertEquals("11,12", ApplicationData.GROUPS());
		final Intent i = next(open(HomeActivity.class, null));
		assertEquals(SigninActivity.class.getName(), i.getComponent().getClassName()); // the event's login screen
		// The expired account's session is cleared: no groups and user id 0.
		assertNull(ApplicationData.GROUPS());
		assertEquals(0, ApplicationData.ID_USER());
	}

	@Test
	public void silentPushIsNeitherShownNorKept() throws Exception {
		// content_available marks the push as silent; its message_ID, 14, is looked for among the
		// stored messages afterwards.
		OneSignal.notificationArrives(new JSONObject("{\"headings\":{\"en\":\"Sync\"},\"contents\":{\"en\":\"-\"},"
				+ "\"data\":{\"message_ID\":14,\"content_available\":1}}"));
		// No notification at all may have been posted for it.
		assertTrue(shadowOf(ApplicationData.APPLICATION.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		for (PushMessage m : PushManager.getPushProvider().getPushMessages()) {
			assertFalse(m.getId() == 14);
		}
	}
}
