/*
 * Opens HomeActivity through openHome and works its side drawer and OptionsActivity. The drawer's
 * option entries follow the event's Parametri, and the first main entry must open its screen on
 * every tap. Options triggers a data reload, the password change screen and logout. Drawer rows
 * are driven with tap(), a raw down and up touch pair, while Options buttons use performClick.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The side menu's entries and the Options screen: update data, change password, logout. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuJobTest extends StandInTest {

	@Test
	public void drawerShowsTheEntriesTheEventTurnsOnAndOpensOptions() throws Exception {
		// Three switches are turned off in the server's Parametri before openHome, so the drawer
		// is built without their entries; the expected list gives the remaining ones in screen
		// order.
		final JsonObject params = expo().getAsJsonObject("Parametri");
		params.addProperty("NETWORKING", "false");
		params.addProperty("SIDE_MENU_SHOW_MYQRCODE", "false");
		params.addProperty("USEBOOKMARKS", "false");
		openHome("mario.rossi", "mario123");
		final ViewGroup menu = (ViewGroup) home.findViewById(R.id.left_drawer_menu_options);
		final List<String> entries = new ArrayList<String>();
		// Each row's label is read from its left_drawer_text_item, in child order.
		for (int i = 0; i < menu.getChildCount(); i++) entries.add(((TextView) menu.getChildAt(i).findViewById(R.id.left_drawer_text_item)).getText().toString());
		assertEquals(Arrays.asList("Home", "Messaggi", "Profilo", "La mia agenda", "Aggiorna dati", "Opzioni", "Crediti"), entries);

		tap(menu.getChildAt(entries.indexOf("Opzioni")));
		assertEquals(OptionsActivity.class.getName(), next(home).getComponent().getClassName());
	}

	/**
	 * Sends ACTION_DOWN then ACTION_UP at (0,0) with zero times, so handlers of either touch event
	 * on the row run.
	 */
	private static void tap(View row) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void mainEntryTappedASecondTimeOpensItsScreenAgain() throws Exception {
		final View first = ((ViewGroup) openHome("mario.rossi", "mario123").findViewById(R.id.left_drawer_menu_main)).getChildAt(0);
		// The second tap must start the screen again, just like the first.
		for (int time = 0; time < 2; time++) {
			tap(first);
			assertEquals(TipoOggettoListaActivity.class.getName(), next(home).getComponent().getClassName());
		}
	}

	@Test
	public void optionsUpdateDataReloadsContentsChangePasswordOpensItsScreenLogoutReturnsToLogin() throws Exception {
		final View grid = openHome("mario.rossi", "mario123").findViewById(R.id.layout_general);
		// Options is opened after Home, so the grid captured from Home can be seen to rebuild
		// after the reload.
		final OptionsActivity options = open(OptionsActivity.class, null);

		// Function 201 is renamed on the server after Home was built; only a reload can bring the
		// new name onto the grid.
		for (JsonElement f : expo().getAsJsonArray("Funzioni")) {
			if (f.getAsJsonObject().get("Id").getAsLong() == 201) f.getAsJsonObject().addProperty("Nome", "Info utili");
		}
		options.findViewById(R.id.btnAggiornaDati).performClick();
		// Grid cells are tagged with their Funzione, looked up afresh on each check; the label in
		// text_button must carry the new name.
		assertTrue(waitFor(() -> grid.findViewWithTag(ApplicationData.findFunzione(201)) != null // the home grid rebuilt
				&& "Info utili".equals(((TextView) grid.findViewWithTag(ApplicationData.findFunzione(201)).findViewById(R.id.text_button)).getText().toString())));

		options.findViewById(R.id.btnCambioPwd).performClick();
		final Intent change = next(options);
		assertEquals(CambioPasswordActivity.class.getName(), change.getComponent().getClassName());
		// The change screen gets the login in its user extra.
		assertEquals("mario.rossi", change.getStringExtra("user"));

		options.findViewById(R.id.btnLogout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(SigninActivity.class.getName(), next(options).getComponent().getClassName());
		// After logout both the full user and the groups are cleared.
		assertNull(ApplicationData.USER_FULL());
		assertNull(ApplicationData.GROUPS());
	}
}
