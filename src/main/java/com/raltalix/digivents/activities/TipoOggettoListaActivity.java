/*
 * Lists the items under a function or under a comma-separated set of object types, sorted, and
 * opens the tapped one. With a positive "IdFunzione" extra, the function comes from
 * ApplicationData: a single object type lists its objects, otherwise its types are listed. Without
 * that extra, the "titolo" and "idList" extras drive the screen. Rows are maps shown through
 * TypefacedSimpleAdapter, and a tap records a LIST stat and hands off to
 * HomeActivity.avviaActivity, which may reopen this activity with an idList. Any exception during
 * setup ends in a download-error toast.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.components.TypefacedSimpleAdapter;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Funzione;
import com.raltalix.digivents.dto.Statistica;
import com.raltalix.digivents.dto.TipoOggetto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TipoOggettoListaActivity extends DeaActivity
{


	/**
	 * Set only when the event has an analytics id; otherwise it is null when passed to
	 * HomeActivity.createIntentForTO.
	 */
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_list);
		try{

			String analytics = ApplicationData.getEvento().getGoogleAnalitics();
			if (analytics != null && analytics.trim().length() > 0)
			{
				this.tracker = GoogleAnalyticsTracker.getInstance();
				tracker.startNewSession(analytics, 20, this);
			}

			long idFunzione = getIntent().getLongExtra("IdFunzione", 0);
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			if (idFunzione > 0)
			{
				Funzione f = ApplicationData.findFunzione(idFunzione);
				TextView tvTitolo = (TextView)findViewById(R.id.tvTitoloList);
				// Title: the function name when the function has no types, else the first type's
				// org name, falling back to the function name when that is empty.
				if(f.getTipiOggetto().isEmpty())
				{
					tvTitolo.setText(f.getNome());
				}
				else
				{
					String titolo = f.getTipiOggetto().get(0).getNomeTipoOggettoOrg();
					if(titolo.isEmpty())
					{
						titolo=f.getNome();
					}
					tvTitolo.setText(titolo);
				}
				//definisco i dati da visualizzare
				if (f.getTipiOggetto().size() == 1)
				{
					//se c'è un solo tipo oggetto, visualizzo i suoi oggetti nella lista
					for (Map<String, Object> o : f.getTipiOggetto().get(0).getOggetti()) {
						// Object rows: "Id" becomes "id", the description prefers a non-blank
						// "Titolo" over "Title", and "idList" may be null. They get no "Ordine"
						// key, which the click handler uses to tell them from type rows.
						HashMap<String, Object> d = new HashMap<String, Object>();
						d.put("id", o.get("Id"));
						String title = (String)o.get("Titolo");
						if(title != null && title.trim().length() > 0)
							d.put("Descrizione", title);
						else
							d.put("Descrizione", o.get("Title"));
						String ids = (String)o.get("idList");
						d.put("idList", ids);
						data.add(d);
					}
				}
				else
				{
					//se ci sono più tipi oggetto, ne visualizzo la lista
					for (TipoOggetto t : f.getTipiOggetto()) {
						// Type rows carry "Ordine"; with no types this loop adds nothing and the
						// list is empty.
						HashMap<String, Object> d = new HashMap<String, Object>();
						d.put("id", t.getIdTipoOggetto());
						d.put("Descrizione", t.getNomeTipoOggetto());
						d.put("Ordine", t.getOrdine());
						// "Lista" types take the idList of their first object, so a Lista type
						// without objects throws and ends in the toast.
						if(t.getTipoBaseTipoOggetto().equals("Lista"))
						{
							//Sono in una lista quindi devo passare i figli e non il mio stesso id
							d.put("idList", t.getOggetti().get(0).get("idList"));
						}
						// Only for event id 222 do rows get a white "color" entry.
						if (ApplicationData.ID_EVENTO() == 222)
						{
							d.put("color", Color.WHITE);
						}
						data.add(d);

					}
				}

			}
			else
			{
				String titolo = getIntent().getStringExtra("titolo");
				TextView tvTitolo = (TextView)findViewById(R.id.tvTitoloList);
				tvTitolo.setText(titolo);

				String ids = getIntent().getStringExtra("idList");
				// ids must be a comma-separated list of numbers: "12,15" looks up two types and
				// skips any not found, while a missing extra or a space, as in "12, 15", throws
				// and ends in the toast.
				for(String idStr : ids.split(","))
				{
					HashMap<String, Object> d = new HashMap<String, Object>();
					long id = Long.parseLong(idStr);
					TipoOggetto t = ApplicationData.findTipoOggetto(id);
					if (t!=null)
					{
						d.put("id", t.getIdTipoOggetto());
						d.put("Descrizione", t.getNomeTipoOggetto());
						d.put("Ordine", t.getOrdine());
						data.add(d);
					}
				}
			}

			Collections.sort(data, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> lhs,Map<String, Object> rhs) {
					int result;
					// Rows are ordered by "Ordine" when both have it, else by "Descrizione"
					// ignoring case; each branch of onCreate gives either all rows or none an
					// "Ordine", so one list is never sorted both ways.
					if((lhs.containsKey("Ordine")) && (rhs.containsKey("Ordine"))) {
						long ordine1 = ((Long)lhs.get("Ordine"));
						long ordine2 = ((Long) rhs.get("Ordine"));
						result = ordine1 > ordine2 ? 1 : (ordine1 < ordine2 ? -1 : 0);

					} else {
						result = lhs.get("Descrizione").toString().compareToIgnoreCase(rhs.get("Descrizione").toString());
					}
					return result;
				}
			});


			ListView lv = (ListView)findViewById(R.id.lvList);

			String[] from = new String[] {"Descrizione"};
			int[] to = new int[] {R.id.tvSimpleDescrizione};
			// The app font is applied to the whole root view before the adapter is set.
			ViewGroup mContainer = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
			Utility.setAppFont(mContainer, this);

			final TypefacedSimpleAdapter ca = new TypefacedSimpleAdapter(this
					, data
					, R.layout.com_raltalix_simple_row_layout
					, from
					, to);

			lv.setAdapter(ca);

			// definisco il click sull'item della lista
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long rowId) {

					Map<String, Object> row = (Map<String, Object>)adapterView.getItemAtPosition(position);
					String idList = (String)row.get("idList");
					// Type rows open the type found by findTipoOggetto; object rows (one-type
					// function, no "Ordine") open their idList or the object. The stat is built
					// first and handed to avviaActivity with the intent.
					long id = ((Long)((Map<String, Object>)adapterView.getAdapter().getItem(position)).get("id"));
					Statistica stat = new Statistica(TipoOggettoListaActivity.this,
							id,
							StatsManager.StatsType.LIST,
							0,
							StatsManager.StatsType.HOME);
					TipoOggetto to = ApplicationData.findTipoOggetto(id);
					if (!row.containsKey("Ordine"))
					{
						// idList and Descrizione become the "idList" and "titolo" extras read by
						// the branch of onCreate that has no IdFunzione.
						Intent i = idList != null ? new Intent(TipoOggettoListaActivity.this, TipoOggettoListaActivity.class).putExtra("idList", idList).putExtra("titolo", (String)row.get("Descrizione"))
								: new Intent(TipoOggettoListaActivity.this, OggettoActivity.class).putExtra("IdOggetto", id);
						HomeActivity.avviaActivity(TipoOggettoListaActivity.this, stat, null, i);
					}
					else if (to!=null)
					{
						Intent i = HomeActivity.createIntentForTO(tracker, TipoOggettoListaActivity.this, to);
						HomeActivity.avviaActivity(TipoOggettoListaActivity.this, stat, to, i);
					}
					else
					{
						// A type row whose id is not found shows an alert and opens nothing.
						new AlertDialog.Builder(TipoOggettoListaActivity.this).setTitle(R.string.app_name).setMessage(R.string.no_feature_in_button).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
				}
			});


		} catch (Exception e) {
			// Only setup is covered here; clicks run later, outside this try.
			e.printStackTrace();
			Utility.showToast(TipoOggettoListaActivity.this, getString(R.string.download_error));
		}
	}
}
