/*
 * Builds a list of object maps, either from the bookmarks preference or from a TipoOggetto, and
 * passes it to Utility.buildObjectList with the type's id (0 for bookmarks). Subclasses change the
 * source by overriding getTipoOggetto, which is called only when the bookmarks extra is absent.
 * Any exception while building ends in the download-error toast instead of a crash.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.TipoOggetto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the objects of the type "IdTipoOggetto", or with the "bookmarks" extra the user's bookmarks
 * (the object ids kept in the user preference "BOOKMARKS", comma-separated). A row opens the object.
 */
public class OggettoListaActivity extends DeaActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_oggetto_lista);
		try {
			TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
			List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();
			long idStat = 0;
			if (getIntent().hasExtra("bookmarks")) {
				tvTitolo.setText(R.string.bookmarks);
				// An empty preference splits into one empty string, which the trim check skips.
				// For example "12, 7," yields ids 12 and 7. Ids that findOggetto does not find are
				// dropped, and a non-numeric id throws and ends in the error toast.
				for (String id : Utility.loadUserPreference(this, "BOOKMARKS", "").split(",")) {
					Map<String, Object> o = id.trim().isEmpty() ? null : ApplicationData.findOggetto(Long.parseLong(id.trim()));
					if (o != null)
						oggetti.add(o);
				}
			} else {
				TipoOggetto to = getTipoOggetto();
				// With no type found, the title keeps its layout text and the list stays empty.
				if (to != null) {
					tvTitolo.setText(to.getNomeTipoOggetto());
					oggetti = to.getOggetti();
					idStat = to.getIdTipoOggetto();
				}
			}
			// Visible whenever nothing is listed, bookmarks or type alike.
			findViewById(R.id.tvNoContent).setVisibility(oggetti.isEmpty() ? View.VISIBLE : View.GONE);
			Utility.buildObjectList(this, (LinearLayout) findViewById(R.id.llOggetti), oggetti, idStat, false, true);
			Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
		} catch (Exception e) {
			e.printStackTrace();
			Utility.showToast(this, getString(R.string.download_error));
		}
	}

	/** The type whose objects are listed. */
	protected TipoOggetto getTipoOggetto() {
		// The id is 0 when the extra is absent.
		return ApplicationData.findTipoOggetto(getIntent().getLongExtra("IdTipoOggetto", 0));
	}
}
