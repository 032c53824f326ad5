/*
 * Robolectric tests of LoginActivity, opened as the start opens it: SplashActivity is the clazz to
 * go on to and the action bar is hidden. The event is loaded and the screen is opened before each
 * test. The enter helper fills the two fields and clicks btnLogin. Each test then checks the next
 * intent and what ApplicationData holds after a login, a refusal, a skip or a forced password
 * change.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity as the start opens it for event 501, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends StandInTest {

	private LoginActivity login;

	@Before
	public void openLogin() throws Exception {
		loadEvent(null, null); // as SplashActivity loads the event before it opens the login
		// clazz and MOSTRA_ACTION_BNAR are passed on by the login; the success test checks that
		// the false flag reaches the next intent.
		login = open(LoginActivity.class, new Intent(ApplicationData.APPLICATION, LoginActivity.class)
				.putExtra("clazz", SplashActivity.class.getName()).putExtra("MOSTRA_ACTION_BNAR", false));
	}

	private void enter(String user, String pass) {
		((EditText) login.findViewById(R.id.edUsername)).setText(user);
		((EditText) login.findViewById(R.id.edPassword)).setText(pass);
		// The click runs the login check. A right login is read back through next(login), a
		// refusal only through the toast.
		login.findViewById(R.id.btnLogin).performClick();
	}

	private JsonObject mario() {
		// The first entry of Utenti is the test user; the expiry test edits it in place before
		// logging in.
		return expo().getAsJsonArray("Utenti").get(0).getAsJsonObject();
	}

	@Test
	public void rightUserLogsInWithProfileAndGoesOn() throws Exception {
		enter("mario.rossi", "mario123");
		final Intent i = next(login);
		assertEquals(SplashActivity.class.getName(), i.getComponent().getClassName());
		assertFalse(i.getBooleanExtra("MOSTRA_ACTION_BNAR", true));
		// A login stores the user's groups, id and profile. GROUPS stays null after a refusal and
		// becomes empty after a skip.
		assertEquals("11,12", ApplicationData.GROUPS());
		assertEquals(9001, ApplicationData.ID_USER());
		assertEquals("Rossi", ApplicationData.USER_FULL().getCognome());
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
		enter("mario.rossi", "");
		// An empty password is refused at once, so the toast is read without waiting.
		assertEquals(login.getString(R.string.user_pass_required), ShadowToast.getTextOfLatestToast());
		enter("mario.rossi", "sbagliata");
		// The wrong-password answer comes back later, so the test waits for the toast.
		assertTrue(waitFor(() -> login.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(ApplicationData.GROUPS());
	}

	@Test
	public void skipEntersWithoutLogin() throws Exception {
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnSkip).getVisibility());
		login.findViewById(R.id.btnSkip).performClick();
		// Skip first asks for confirmation. The positive button is clicked, then the main looper
		// is run so that the start of the next screen is recorded.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SplashActivity.class.getName(), next(login).getComponent().getClassName());
		assertEquals("", ApplicationData.GROUPS());
	}

	@Test
	public void expiredPasswordIsChangedBeforeLoginSymbolsIncluded() throws Exception {
		// An expiry date in the past sends the login to CambioPasswordActivity, and the user is
		// not stored.
		mario().addProperty("DataScadenzaPassword", "2020-01-01T00:00:00");
		enter("mario.rossi", "mario123");
		// The wait dialog shown by the login is kept so that its closing after the change can be
		// checked.
		final Dialog wait = ShadowDialog.getLatestDialog();
		final Intent change = next(login);
		assertEquals(CambioPasswordActivity.class.getName(), change.getComponent().getClassName());
		assertNull(ApplicationData.GROUPS());

		final CambioPasswordActivity c = open(CambioPasswordActivity.class, change);
		assertEquals(View.GONE, c.findViewById(R.id.actionbar).getVisibility()); // as on the login screen
		((EditText) c.findViewById(R.id.edOldPassword)).setText("mario123");
		((EditText) c.findViewById(R.id.edNewPassword)).setText("Nuova#456");
		((EditText) c.findViewById(R.id.edRepeatPassword)).setText("Nuova#456");
		c.findViewById(R.id.btnConferma).performClick();
		assertTrue(waitFor(c::isFinishing));
		assertEquals(c.getString(R.string.password_cambiata), ShadowToast.getTextOfLatestToast());
		// The new password, with its symbol, is now held in the data, and logging in with it goes
		// on to the splash.
		assertEquals("Nuova#456", mario().get("Pass").getAsString());
		assertTrue(waitFor(() -> !wait.isShowing()));
		enter("mario.rossi", "Nuova#456");
		assertEquals(SplashActivity.class.getName(), next(login).getComponent().getClassName());
	}
}
