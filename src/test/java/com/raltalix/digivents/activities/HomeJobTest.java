package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.raltalix.digivents.R;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Funzione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home grid: its buttons, where a tap leads, the login gate and the event switch. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest extends JobTestBase {

	/** The grid's buttons (they carry their function as tag), in order. */
	private static List<View> buttons(View v, List<View> res) {
		if (v.getTag() instanceof Funzione) {
			res.add(v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), res);
		}
		return res;
	}

	private static TextView label(View button) {
		return (TextView) button.findViewById(R.id.text_button);
	}

	private static Intent tap(HomeActivity home, String name) throws Exception {
		for (View b : buttons(home.findViewById(R.id.layout_general), new ArrayList<View>())) {
			if (label(b).getText().toString().equals(name)) b.performClick();
		}
		return started(home, 10);
	}

	@Test
	public void guestGridRoutesFunctionsAndSendsLoginOnlyOnesToSignin() throws Exception {
		final JsonArray objects = server.data().getAsJsonArray("Eventi").get(0).getAsJsonObject().getAsJsonArray("Oggetti");
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i).getAsJsonObject().get("IdTipoOggetto").getAsLong() == 107) objects.remove(i); // the wall without a link
		}
		load(501);
		final HomeActivity home = open(HomeActivity.class, null);
		final List<View> grid = buttons(home.findViewById(R.id.layout_general), new ArrayList<View>());
		assertEquals(15, grid.size()); // not the staff function, nor the one without icon
		assertEquals("Informazioni", label(grid.get(0)).getText().toString());
		assertEquals("Relatori e sale", label(grid.get(14)).getText().toString());
		assertEquals(Color.WHITE, label(grid.get(0)).getCurrentTextColor()); // the event's FontColor

		final Intent agenda = tap(home, "Programma");
		assertEquals(AgendaActivity.class.getName(), agenda.getComponent().getClassName());
		assertEquals(104L, agenda.getLongExtra("IdTipoOggetto", 0));

		assertEquals(ApplicationData.BASE_URL + "social/wall.aspx", tap(home, "Social wall").getStringExtra("url"));

		final Intent gate = tap(home, "Profilo");
		assertEquals(SigninActivity.class.getName(), gate.getComponent().getClassName());
		assertEquals(ProfileActivity.class.getName(), gate.getStringExtra("clazz"));
	}

	@Test
	public void userGridHasItsGroupsFunctionsAndSwitchEventLoadsTheOtherEventAlsoOnTheNextStart() throws Exception {
		logIn("mario.rossi", "mario123");
		load(501);
		final HomeActivity home = open(HomeActivity.class, null);
		final List<View> grid = buttons(home.findViewById(R.id.layout_general), new ArrayList<View>());
		assertEquals(17, grid.size());
		assertEquals(Arrays.asList("Area staff", "Cambia evento"),
				Arrays.asList(label(grid.get(15)).getText().toString(), label(grid.get(16)).getText().toString()));

		assertEquals(SplashActivity.class.getName(), tap(home, "Cambia evento").getComponent().getClassName());
		assertEquals(502, ApplicationData.ID_EVENTO());

		// the next start of the app: the event choice goes on with the saved event
		ApplicationData.ID_EVENTO(0);
		ApplicationData.setEvento(null);
		final SceltaEventoActivity choice = open(SceltaEventoActivity.class, null);
		final SplashActivity splash = open(SplashActivity.class, started(choice, 5));
		assertEquals(HomeActivity.class.getName(), started(splash, 20).getComponent().getClassName());
		assertEquals("Convention Riservata", ApplicationData.getEvento().getDenominazione());
		assertEquals("Benvenuto", ApplicationData.findFunzioniHome().get(0).getNome());
	}
}
