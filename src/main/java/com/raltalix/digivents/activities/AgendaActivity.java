/*
 * Shows one day of an agenda at a time. The appointments for the IdTipoOggetto extra come from
 * ApplicationData and are sorted by date-time, and the screen opens on the earliest day. The back
 * and next buttons move currentDate to the nearest earlier or later day that has appointments, and
 * populate then redraws the date header, the button visibility and the list. Tapping a row opens
 * MessaggioActivity, but only when the appointment has a detail with enough visible text.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.AgendaListContentAdapter;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Appuntamento;
import com.raltalix.digivents.dto.TipoOggetto;
import com.raltalix.digivents.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AgendaActivity extends DeaActivity {
	/**
	 * Sorted ascending by getDataOra in onCreate; getNextDate and getPreviousDate depend on that
	 * order to find the nearest day by scanning.
	 */
	private List<Appuntamento> appuntamenti;
	/**
	 * Starts as the first appointment's full timestamp and is later set to truncated days;
	 * populate truncates it again, so both forms show the same day.
	 */
	private Date currentDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_agenda);

		TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
		String titolo = getIntent().getStringExtra("titolo");

		if (titolo != null) {
			tvTitolo.setText(titolo);

			tvTitolo.setGravity(Gravity.CENTER_HORIZONTAL);

			tvTitolo.setVisibility(View.VISIBLE);
		} else {
			tvTitolo.setVisibility(View.GONE);
		}
		if (ApplicationData.ID_EVENTO() == 164 && ("March 9".equalsIgnoreCase(titolo) || "March 10".equalsIgnoreCase(titolo)))
			tvTitolo.setVisibility(View.GONE);

		// Defaults to 0 when the extra is absent.
		long IdTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);

		appuntamenti = ApplicationData.findAgenda(IdTipoOggetto);

		// With a null or empty list the buttons get no listeners and populate never runs, so the
		// screen keeps the layout's empty state.
		if (appuntamenti != null && appuntamenti.size() != 0) {

			// Collections.sort is stable, so appointments with equal timestamps keep their order
			// from findAgenda.
			Collections.sort(appuntamenti, new Comparator<Appuntamento>() {
				public int compare(Appuntamento lhs, Appuntamento rhs) {
					return lhs.getDataOra().compareTo(rhs.getDataOra());
				}
			});

			currentDate = appuntamenti.get(0).getDataOra();

			TextAwesome back = (TextAwesome) findViewById(R.id.btnBackAgenda);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentDate = getPreviousDate();
					populate();
				}
			});

			TextAwesome next = (TextAwesome) findViewById(R.id.btnNextAgenda);
			next.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentDate = getNextDate();
					populate();
				}
			});

			ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();

			Utility.setAppFont(mContainer, this);

			if (appuntamenti != null && appuntamenti.size() > 0) {
				populate();
			}
		}
	}

	public static final int REQUEST_PERMISSION_READ_WRITE_CALENDAR = 1;

	/**
	 * Scans forward and returns the truncated day of the first appointment after the current day.
	 * For example, with 9th 10:00, 9th 14:00 and 10th 09:00 and current day the 9th, it returns
	 * the 10th at the start of the day. It returns null when there is no later day; populate hides
	 * the next button on the last day.
	 */
	private Date getNextDate() {
		Date date = null;

		for (Appuntamento a : appuntamenti) {
			if (Utility.truncDate(currentDate).before(Utility.truncDate(a.getDataOra()))) {
				date = Utility.truncDate(a.getDataOra());
				break;
			}
		}

		return date;
	}

	/**
	 * Mirror of getNextDate: scans from the end and returns the truncated day of the latest
	 * appointment before the current day, or null if none.
	 */
	private Date getPreviousDate() {
		Date date = null;

		for (int i = appuntamenti.size() - 1; i >= 0; i--) {
			Appuntamento a = appuntamenti.get(i);
			if (Utility.truncDate(currentDate).after(Utility.truncDate(a.getDataOra()))) {
				date = Utility.truncDate(a.getDataOra());
				break;
			}
		}

		return date;
	}

	private void populate() {
		try {
			Date data = Utility.truncDate(currentDate);
			TextView tv = (TextView) findViewById(R.id.tvDataAgenda);

			// Day and month names come from the device's default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
			tv.setText(sdf.format(data));

			if (ApplicationData.ID_EVENTO() == 218) {
				if (Utility.dammiGiorno(data) == 30) {
					tv.setText(tv.getText() + "\n" + "L'Impresa");
				}

				if (Utility.dammiGiorno(data) == 1) {
					tv.setText(tv.getText() + "\n" + "Il Territorio");
				}
			}

			if (ApplicationData.ID_EVENTO() == 79) {
				tv.setVisibility(View.GONE);
			}

			// The back button is hidden on the first appointment's day, and the next button on the
			// last one's, so neither navigation method is asked to go past the ends.
			if (Utility.truncDate(appuntamenti.get(0).getDataOra()).equals(Utility.truncDate(data))) {
				findViewById(R.id.btnBackAgenda).setVisibility(View.GONE);
			} else {
				findViewById(R.id.btnBackAgenda).setVisibility(View.VISIBLE);
			}

			if (Utility.truncDate(appuntamenti.get(appuntamenti.size() - 1).getDataOra()).equals(data)) {
				findViewById(R.id.btnNextAgenda).setVisibility(View.GONE);
			} else {
				findViewById(R.id.btnNextAgenda).setVisibility(View.VISIBLE);
			}

			List<Appuntamento> list = findAppuntamentiByData(data);

			ListView lvAgenda = (ListView) findViewById(R.id.lvAgenda);

			// A new adapter over only this day's appointments replaces the previous one on every
			// populate call.
			ListAdapter ca = new AgendaListContentAdapter(this, R.layout.com_raltalix_agenda_row_layout, list, this, new Handler());

			lvAgenda.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long rowId) {
					Appuntamento app = (Appuntamento) adapterView.getItemAtPosition(position);

					itemSelected(app);
				}
			});

			lvAgenda.setAdapter(ca);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the appointments whose truncated timestamp equals data, in sorted order; the result
	 * is empty if none match.
	 */
	private List<Appuntamento> findAppuntamentiByData(Date data) {
		List<Appuntamento> res = new ArrayList<Appuntamento>();

		for (Appuntamento a : appuntamenti) {
			if (Utility.truncDate(a.getDataOra()).equals(data)) {
				res.add(a);
			}
		}

		return res;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// The calendar permission result needs no handling here, and other request codes go to the
		// superclass.
		case REQUEST_PERMISSION_READ_WRITE_CALENDAR:
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@SuppressWarnings("unused")
	private Appuntamento findAppuntamentoById(long id) {
		for (Appuntamento a : appuntamenti) {
			if (a.getId() == id) {
				return a;
			}
		}

		return null;
	}

	public void itemSelected(Appuntamento app) {
		String body = null;

		// Html.fromHtml strips markup, so the length check counts visible text only; a detail with
		// five or fewer visible characters opens nothing. The raw HTML, trimmed, is what gets
		// passed on as the body.
		if (app.getDettaglio() != null && Html.fromHtml(app.getDettaglio()).toString().trim().length() > 5) {
			body = app.getDettaglio().trim();
		}

		if (body != null) {
			Intent i = new Intent(this, MessaggioActivity.class);
			// Falls back to the appointment text when it has no title.
			i.putExtra("subject", app.getTitolo() == null ? app.getTesto() : app.getTitolo());

			i.putExtra("body", body);

			try {
				// If the lookup throws or returns null, the resulting exception is swallowed and
				// the message opens without idAppuntamento, so rating is not offered.
				TipoOggetto to = ApplicationData.findTipoOggetto(app.getIdTipoOggetto());

				if (to.isRating()) {
					i.putExtra("idAppuntamento", app.getId());
				}
			} catch (Exception e) {
			}

			startActivity(i);
		}
	}

}
