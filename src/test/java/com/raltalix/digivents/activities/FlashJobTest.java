/*
 * Robolectric tests of FlashActivity, opened from home function 213 after signing in, with
 * TestCamera as the camera shadow. The static fields of TestCamera are the shared state that every
 * check reads. The tests check that a steady torch lights once and goes dark with the switch when
 * the screen pauses and stops. They also check that a blinking torch keeps a single loop running
 * across a quick off and on of the switch, and stops lighting once the screen is left.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The flash light function: its object's URL allows the start, the torch stays on (or blinks) until the screen is left. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class FlashJobTest extends StandInTest {

	@Before
	public void cameraAllowed() {
		// The camera permission is granted before each test so the screen can reach the camera.
		shadowOf(ApplicationData.APPLICATION).grantPermissions(Manifest.permission.CAMERA);
		// lit, lightings and twoLit are static and outlive a test, so without this reset the
		// counts asserted below would include an earlier test's lightings.
		TestCamera.lit = false;
		TestCamera.lightings = 0;
		TestCamera.twoLit = false;
	}

	private ActivityController<FlashActivity> openFlash() throws Exception {
		openHome("mario.rossi", "mario123");
		// Signs in, then builds FlashActivity from the intent that the home tap on function 213
		// gives, and runs it to the resumed state.
		return Robolectric.buildActivity(FlashActivity.class, tapFunction(home, 213)).setup();
	}

	@Test
	public void steadyTorchIsOnUntilTheScreenIsLeft() throws Exception {
		final ActivityController<FlashActivity> flash = openFlash();
		final Switch sw = (Switch) flash.get().findViewById(R.id.flash_switch);
		assertTrue(waitFor(() -> TestCamera.lit));
		assertEquals("Accendi la torcia per il concerto", ((TextView) flash.get().findViewById(R.id.flash_text)).getText().toString());
		assertTrue(sw.isChecked());
		// Leaves time for a second lighting to appear if the steady torch were relit; the count
		// must still be 1.
		Thread.sleep(300);
		assertEquals(1, TestCamera.lightings);
		flash.pause().stop();
		assertFalse(TestCamera.lit);
		assertFalse(sw.isChecked());
	}

	@Test
	public void blinkingTorchStopsWhenTheScreenIsLeft() throws Exception {
		// FREQUENCY 1 is added to object 1151 in the served data before the screen opens, so this
		// screen opens with a blinking torch.
		for (JsonElement o : expo().getAsJsonArray("Oggetti")) {
			if (o.getAsJsonObject().get("Id").getAsLong() == 1151) {
				o.getAsJsonObject().addProperty("FREQUENCY", 1);
			}
		}
		final ActivityController<FlashActivity> flash = openFlash();
		assertTrue(waitFor(() -> TestCamera.lightings >= 2));
		// switched off and on at once: one loop blinks on
		final Switch sw = (Switch) flash.get().findViewById(R.id.flash_switch);
		sw.performClick();
		sw.performClick();
		final int before = TestCamera.lightings;
		// Two more lightings after the double click show that the blinking went on; twoLit staying
		// false means no two loops had the torch lit at once.
		assertTrue(waitFor(() -> TestCamera.lightings >= before + 2));
		assertFalse(TestCamera.twoLit);
		flash.pause().stop();
		assertTrue(waitFor(() -> !TestCamera.lit));
		final int lightings = TestCamera.lightings;
		// No new lighting in 1200 ms shows that the blink loop ended with the screen.
		Thread.sleep(1200);
		assertEquals(lightings, TestCamera.lightings);
	}
}
