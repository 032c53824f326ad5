/*
 * Signs in three ways on SigninActivity, each on a fresh screen from signin() that names
 * SplashActivity as the clazz to return to. The three ways are a typed user and password, a QR
 * code returned by the scanner activity, and the Facebook button. assertLoggedIn checks that the
 * next started screen is SplashActivity and that the logged-in user has the expected Nome.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in hub: user and password, a scanned QR code, the Facebook stand-in account. */
@RunWith(RobolectricTestRunner.class)
public class SigninJobTest extends StandInTest {

	private SigninActivity signin() {
		return open(SigninActivity.class, new Intent(ApplicationData.APPLICATION, SigninActivity.class).putExtra("clazz", SplashActivity.class.getName()));
	}

	private static void assertLoggedIn(Activity a, String nome) throws Exception {
		assertEquals(SplashActivity.class.getName(), next(a).getComponent().getClassName());
		assertEquals(nome, ApplicationData.USER_FULL().getNome());
	}

	@Test
	public void logsInWithPasswordQrCodeAndFacebook() throws Exception {
		// QR and social logins are switched on in Parametri before loadEvent, so the screen offers
		// both buttons.
		final JsonObject params = expo().getAsJsonObject("Parametri");
		params.addProperty("USEQRCODELOGIN", "true");
		params.addProperty("USESOCIALLOGIN", "true");
		loadEvent(null, null);

		SigninActivity a = signin();
		((EditText) a.findViewById(R.id.edUsername)).setText("mario.rossi");
		((EditText) a.findViewById(R.id.edPassword)).setText("mario123");
		a.findViewById(R.id.btnLogin).performClick();
		assertLoggedIn(a, "Mario");

		a = signin();
		a.findViewById(R.id.btnQrCode).performClick();
		// The QR button starts ZXing's CaptureActivity; its intent is answered as if a code had
		// been scanned.
		final Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanned text comes back in the data extra; this code belongs to another user than
		// the typed login.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "QR-9002"));
		assertLoggedIn(a, "Anna");

		a = signin();
		a.findViewById(R.id.btnFacebook).performClick();
		assertLoggedIn(a, "Giulia");
	}
}
