/*
 * Drives ProfileActivity and MyQrActivity for a loaded event, then checks both what the screen
 * shows and what reaches the server data that expo() exposes. Covered are the fields filled from
 * the logged-in user, a camera photo uploaded and linked, an edited role saved, a new account
 * registered from the Facebook and LinkedIn fills, per-event layout switches, and the QR bitmap
 * decoded back to its text. Each test calls loadEvent, with credentials or null, before opening a
 * screen through openProfile. openProfile stores the activity in the profile field that field()
 * reads. serverUser looks a login up in the event's Utenti array, so a save can be checked on the
 * server side.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.signin.StandInAccount;

/** Profile and my-QR jobs at event 501. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends StandInTest {

	/**
	 * The screen opened last; field() and the assertions read from it, so openProfile must run
	 * before any lookup.
	 */
	private ProfileActivity profile;

	/**
	 * Opens ProfileActivity with no intent and replaces the previous screen; the layout test
	 * relies on this when it reopens the profile once per event.
	 */
	private ProfileActivity openProfile() {
		profile = open(ProfileActivity.class, null);
		return profile;
	}

	/**
	 * Casts without checking, so it only suits ids of EditText views; it throws if profile is
	 * still null.
	 */
	private EditText field(int id) {
		return (EditText) profile.findViewById(id);
	}

	/**
	 * Scans Utenti for an exact, case-sensitive match on User and returns the server's own
	 * JsonObject, so it reflects saves made after loadEvent; with no match it gives null, and
	 * callers' get(...) would then throw.
	 */
	private JsonObject serverUser(String user) {
		for (JsonElement e : expo().getAsJsonArray("Utenti")) {
			if (e.getAsJsonObject().get("User").getAsString().equals(user)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void profileShowsFieldsSavesChangesAndUploadsANewPhoto() throws Exception {
		loadEvent("mario.rossi", "mario123");
		openProfile();
		assertEquals("mario.rossi", field(R.id.etUsername).getText().toString());
		assertEquals("Mario", field(R.id.etName).getText().toString());
		assertEquals("Fiere Demo", field(R.id.etCompany).getText().toString());
		final ViewGroup custom = (ViewGroup) profile.findViewById(R.id.layout_custom_fields);
		// The custom-field block is filled later than the plain fields, so its visibility is
		// waited on; its labels are then checked by child position 0 and 1.
		assertTrue(waitFor(() -> custom.getVisibility() == View.VISIBLE));
		assertEquals("Settore", ((TextView) custom.getChildAt(0)).getText().toString());
		assertEquals("Organizzazione", ((TextView) custom.getChildAt(1)).getText().toString());

		// a photo from the camera goes to S3; the camera permission is asked for first
		shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// First click with only storage granted: the screen must ask for the camera permission,
		// and no camera is started yet.
		profile.findViewById(R.id.profile_make_photo).performClick();
		assertTrue(Arrays.asList(shadowOf(profile).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
		shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// After the grant, the same click shows a dialog whose positive button answer() presses;
		// only then is the camera intent started.
		profile.findViewById(R.id.profile_make_photo).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		final Intent camera = shadowOf(profile).getNextStartedActivity();
		// The camera intent is answered with a 40x30 bitmap in the data extra, the way a thumbnail
		// result carries it.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		// The photo's public address, named after the user's id.
		final String photo = "https://s3-eu-west-1.amazonaws.com/digivents/Foto/UserProfiles/9001_picture_profile.jpg";
		// status() gives -1 on any failure, so the wait ends only once the uploaded file can be
		// read with code 200.
		assertTrue(waitFor(() -> status(photo) == 200));

		field(R.id.etRole).setText("Direttore");
		profile.findViewById(R.id.btnConferma).performClick();
		// Confirm moves on to HomeActivity at once; the server-side save is checked separately
		// through waitFor.
		assertEquals(HomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertTrue(waitFor(() -> "Direttore".equals(serverUser("mario.rossi").get("Ruolo").getAsString())));
		// The save must keep the uploaded photo's link and leave untouched fields, such as Nome,
		// as they were.
		assertEquals(photo, serverUser("mario.rossi").get("PictureUrl").getAsString());
		assertEquals("Mario", serverUser("mario.rossi").get("Nome").getAsString());
	}

	/**
	 * Gives the HTTP status of a GET, or -1 on any exception; getInputStream throws for 4xx and
	 * 5xx replies and for unreachable hosts, so only a response whose body opens returns its code.
	 */
	private static int status(String url) {
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// The stream is opened and closed unread; this makes the request happen and frees the
			// connection.
			try (InputStream in = c.getInputStream()) {
				return c.getResponseCode();
			}
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void newUserFillsFromFacebookAndLinkedinAndRegisters() throws Exception {
		// Null credentials leave nobody logged in, so the profile opens as an empty registration
		// form.
		loadEvent(null, null);
		ConfigConstants.PROFILE_EDITABLE = false; // a read-only profile hides the empty pairs, labels too
		openProfile();
		assertEquals(View.GONE, profile.findViewById(R.id.tvUsername).getVisibility());
		// The flag is set back before the second open, since the first screen was built while it
		// was off.
		ConfigConstants.PROFILE_EDITABLE = true;
		openProfile();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.tvUsername).getVisibility());
		// Both the username label and the password field show once the profile is editable, so a
		// new account can be given a password.
		assertEquals(View.VISIBLE, field(R.id.etPassword).getVisibility());

		// The Facebook row fills name, e-mail and a Facebook profile address from StandInAccount;
		// the name is waited on because the fill doesn't arrive synchronously.
		profile.findViewById(R.id.tvFacebook).performClick();
		assertTrue(waitFor(() -> field(R.id.etName).getText().toString().equals(StandInAccount.NAME)));
		assertEquals(StandInAccount.EMAIL, field(R.id.etEmail).getText().toString());
		assertEquals("https://www.facebook.com/" + StandInAccount.ID, field(R.id.etFacebook).getText().toString());
		// Surname is cleared first, so the LinkedIn fill is seen to write it rather than leaving a
		// value from the Facebook fill.
		field(R.id.etSurname).setText("");
		profile.findViewById(R.id.tvLinkedin).performClick();
		assertEquals(StandInAccount.SURNAME, field(R.id.etSurname).getText().toString());

		field(R.id.etUsername).setText("giulia.nuova");
		field(R.id.etPassword).setText("giulia1");
		profile.findViewById(R.id.btnConferma).performClick();
		// USER_FULL turns non-null once the account is created and logged in; the new server
		// entry's Id must equal ID_USER, and the password is stored as typed.
		assertTrue(waitFor(() -> ApplicationData.USER_FULL() != null));
		final JsonObject created = serverUser("giulia.nuova");
		assertEquals(created.get("Id").getAsLong(), ApplicationData.ID_USER());
		assertEquals("giulia1", created.get("Pass").getAsString());
		assertEquals(StandInAccount.SURNAME, created.get("Cognome").getAsString());
		assertEquals("giulia.nuova", ApplicationData.USER_FULL().getUser());
	}

	@Test
	public void eventsWithTheirOwnProfileLayoutGetIt() throws Exception {
		loadEvent("mario.rossi", "mario123");
		// Turned on so the completion row's visibility depends on the event; it is set back after
		// the loop.
		ConfigConstants.ALLOW_PROFILE_COMPLETION = true;
		// username editable, company label, completion row, Facebook icon, chat row
		final Map<Long, String> expected = new LinkedHashMap<>();
		// Each value packs five checks in the order of the comment above: username enabled,
		// company label, then the View visibility of the completion row, the Facebook row and the
		// chat row, where 0 is VISIBLE and 8 is GONE. For example, 321 gives an editable username,
		// the label Reparto and all three rows hidden.
		expected.put(501L, "true Azienda 0 0 0");
		expected.put(207L, "false Azienda 0 0 0");
		expected.put(321L, "true Reparto 8 8 8");
		expected.put(330L, "true Azienda 8 0 0");
		expected.put(341L, "true Azienda 0 8 0");
		expected.put(353L, "true Azienda 0 0 8");
		// LinkedHashMap keeps insertion order, so events are checked in the listed order.
		for (Map.Entry<Long, String> e : expected.entrySet()) {
			// Only the current event id changes; the profile is reopened so the new screen is
			// built for that event.
			ApplicationData.ID_EVENTO(e.getKey());
			openProfile();
			// The event id goes into the assertion message, so a failure names the event.
			assertEquals("event " + e.getKey(), e.getValue(), field(R.id.etUsername).isEnabled() + " "
					+ ((TextView) profile.findViewById(R.id.tvCompany)).getText() + " " + profile.findViewById(R.id.llCompleteProfile).getVisibility()
					+ " " + profile.findViewById(R.id.tvFacebook).getVisibility() + " " + profile.findViewById(R.id.llSwChat).getVisibility());
		}
		ConfigConstants.ALLOW_PROFILE_COMPLETION = false;
	}

	@Test
	public void myQrShowsTheUsersCode() throws Exception {
		loadEvent("mario.rossi", "mario123");
		final MyQrActivity a = open(MyQrActivity.class, null);
		// The image view must hold a BitmapDrawable; any other drawable fails the cast before
		// decoding.
		final Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
		assertNotNull(qr);
		final int[] px = new int[qr.getWidth() * qr.getHeight()];
		// getPixels fills ARGB ints row by row with a stride of the width, which is the layout
		// RGBLuminanceSource takes.
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// HybridBinarizer turns the luminance into the black-and-white matrix that QRCodeReader
		// decodes.
		final BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)));
		// decode throws when no code is found, which fails the test as surely as a wrong text.
		assertEquals("QR-9001", new QRCodeReader().decode(bb).getText());
	}
}
