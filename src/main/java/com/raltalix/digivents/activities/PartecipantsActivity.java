/*
 * Turns ApplicationData.getUtenti() into maps holding a display text under "Descrizione" and the
 * Utente under "utente", sorts them and shows them through TypefacedSimpleAdapter. The click
 * handler reads the Utente back from the same map key, so both keys must stay in step with the
 * adapter's from-array.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.TypefacedSimpleAdapter;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Utente;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event's users other than the logged-in one, by name; with "showPartecipantsOnly" only the
 * participants. A tap on a user with chat on opens the chat with that user.
 */
public class PartecipantsActivity extends DeaActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_list);
		boolean soloPartecipanti = getIntent().getBooleanExtra("showPartecipantsOnly", false);
		((TextView) findViewById(R.id.tvTitoloList)).setText(soloPartecipanti ? R.string.partecipanti : R.string.left_drawer_networking_item_text);

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (Utente u : ApplicationData.getUtenti()) {
			// The logged user is excluded by id. Without the extra every other user is listed;
			// with it, only those whose isPartecipante is true.
			if (u.getId() != ApplicationData.ID_USER() && (!soloPartecipanti || u.isPartecipante())) {
				HashMap<String, Object> d = new HashMap<String, Object>();
				// The company goes on a second line only when it has non-blank text. For example,
				// a name and a company of "X" become the name, a newline and X.
				String azienda = u.getAzienda() == null || u.getAzienda().trim().isEmpty() ? "" : "\n" + u.getAzienda();
				d.put("Descrizione", u.getFullName() + azienda);
				d.put("utente", u);
				data.add(d);
			}
		}
		Collections.sort(data, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				// Compares the whole text ignoring case, so users sort by full name and the
				// company breaks ties.
				return lhs.get("Descrizione").toString().compareToIgnoreCase(rhs.get("Descrizione").toString());
			}
		});

		ListView lv = (ListView) findViewById(R.id.lvList);
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
		lv.setAdapter(new TypefacedSimpleAdapter(this, data, R.layout.com_raltalix_simple_row_layout,
				new String[] {"Descrizione"}, new int[] {R.id.tvSimpleDescrizione}));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utente u = (Utente) ((Map<String, Object>) parent.getItemAtPosition(position)).get("utente");
				// Only users with chat on open it, and the chat screen receives only their id.
				if (u.isChat()) {
					Intent i = new Intent(PartecipantsActivity.this, ChatActivity.class);
					i.putExtra("idUser", u.getId());
					startActivity(i);
				} else {
					Utility.showToast(PartecipantsActivity.this, getString(R.string.chat_non_attiva));
				}
			}
		});
	}
}
