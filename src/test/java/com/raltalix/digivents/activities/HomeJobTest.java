/*
 * Robolectric tests of HomeActivity's button grid, for a guest and for a signed-in user. The grid
 * helpers walk the views under layout_general and collect the label of each view tagged with a
 * Funzione, keeping their order. The tap helper clicks a button by its label, so next(home) gives
 * the intent it started. Other tests switch the event through Cambia evento or function 218, and
 * check that a later start goes on with the saved event. Edits to expo() made before openHome
 * change what the home shows.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Funzione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The home grid: its buttons, where a tap leads, the login gate and the event switch. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest extends StandInTest {

	/** The labels of the grid's buttons (they carry their function as tag), in order. */
	private static List<TextView> grid(View v, List<TextView> res) {
		// A view tagged with a Funzione counts as one button and its text_button label is taken.
		// The loop's condition then skips its children, so nested views never add a second entry.
		if (v.getTag() instanceof Funzione) res.add((TextView) v.findViewById(R.id.text_button));
		for (int i = 0; v instanceof ViewGroup && !(v.getTag() instanceof Funzione) && i < ((ViewGroup) v).getChildCount(); i++) grid(((ViewGroup) v).getChildAt(i), res);
		return res;
	}

	private static List<TextView> grid(HomeActivity home) {
		return grid(home.findViewById(R.id.layout_general), new ArrayList<TextView>());
	}

	private static Intent tap(HomeActivity home, String name) throws Exception {
		for (TextView b : grid(home)) {
			// Clicks the label's parent, the view that carries the Funzione tag. A name that
			// matches no label clicks nothing, and two equal labels would both be clicked.
			if (b.getText().toString().equals(name)) ((View) b.getParent()).performClick();
		}
		return next(home);
	}

	@Test
	public void guestGridRoutesFunctionsAndSendsLoginOnlyOnesToSignin() throws Exception {
		final JsonArray objects = expo().getAsJsonArray("Oggetti");
		// Walks backward so that removing an element does not shift the ones still to be checked.
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i).getAsJsonObject().get("IdTipoOggetto").getAsLong() == 107) objects.remove(i); // the wall without a link
		}
		openHome(null, null);
		final List<TextView> grid = grid(home);
		assertEquals(15, grid.size()); // not the staff function, nor the one without icon
		assertEquals("Informazioni", grid.get(0).getText().toString());
		assertEquals("Relatori e sale", grid.get(14).getText().toString());
		assertEquals(Color.WHITE, grid.get(0).getCurrentTextColor()); // the event's FontColor

		final Intent agenda = tap(home, "Programma");
		assertEquals(AgendaActivity.class.getName(), agenda.getComponent().getClassName());
		assertEquals(104L, agenda.getLongExtra("IdTipoOggetto", 0));
		// Social wall opens the wall page, passed in the url extra.
		assertEquals(ApplicationData.BASE_URL + "social/wall.aspx", tap(home, "Social wall").getStringExtra("url"));

		// Profilo needs a login, so a guest is sent to SigninActivity, with clazz naming the
		// screen to reach after signing in.
		final Intent gate = tap(home, "Profilo");
		assertEquals(SigninActivity.class.getName(), gate.getComponent().getClassName());
		assertEquals(ProfileActivity.class.getName(), gate.getStringExtra("clazz"));
	}

	@Test
	public void userGridHasItsGroupsFunctionsAndSwitchEventLoadsTheOtherEventAlsoOnTheNextStart() throws Exception {
		openHome("mario.rossi", "mario123");
		final List<TextView> grid = grid(home);
		// A signed-in user gets 20 buttons, five more than a guest, with the staff function at 15.
		assertEquals(20, grid.size());
		assertEquals("Area staff", grid.get(15).getText().toString());
		assertEquals("Cambia evento", grid.get(16).getText().toString());

		assertEquals(SplashActivity.class.getName(), tap(home, "Cambia evento").getComponent().getClassName());
		// The tap sets the event id to 502 before the splash reloads.
		assertEquals(502, ApplicationData.ID_EVENTO());

		// the next start of the app: the event choice goes on with the saved event
		ApplicationData.ID_EVENTO(0);
		// Clearing both the id and the event makes the next start find nothing in memory, so only
		// the saved choice can bring event 502 back.
		ApplicationData.setEvento(null);
		// SceltaEventoActivity, opened with no intent, hands its next intent to SplashActivity,
		// which must then go on to the home.
		final SplashActivity splash = open(SplashActivity.class, next(open(SceltaEventoActivity.class, null)));
		assertEquals(HomeActivity.class.getName(), next(splash).getComponent().getClassName());
		assertEquals("Convention Riservata", ApplicationData.getEvento().getDenominazione());
		assertEquals("Benvenuto", ApplicationData.findFunzioniHome().get(0).getNome());
	}

	@Test
	public void switchToAPasswordEventThatFailsToLoadClosesTheWaitDialog() throws Exception {
		for (JsonElement o : expo().getAsJsonArray("Oggetti")) {
			if (o.getAsJsonObject().get("Id").getAsLong() == 1181) {
				o.getAsJsonObject().addProperty("Id Evento", 999); // no such event
				o.getAsJsonObject().addProperty("Richiedi password se presente", "S");
			}
		}
		// Tapping function 218 asks to switch to the changed event; once loading fails the wait
		// dialog must close and the event id stays 501.
		tapFunction(openHome("mario.rossi", "mario123"), 218);
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(501, ApplicationData.ID_EVENTO());
	}

	@Test
	public void homeWithoutAnEventSendsToTheEventChoice() throws Exception {
		// With no event loaded, the home sends the user on to the event choice.
		final HomeActivity h = open(HomeActivity.class, null);
		assertEquals(SceltaEventoActivity.class.getName(), next(h).getComponent().getClassName());
	}
}
