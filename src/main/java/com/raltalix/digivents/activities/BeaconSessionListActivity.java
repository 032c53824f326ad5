/*
 * Lists the active beacon check-in sessions, each with a red or green icon depending on whether
 * ApplicationData has it logged. Tapping a row opens BeaconLoginStatusActivity for that session's
 * id. onStart runs again when returning to this screen and builds a fresh adapter, so check-ins
 * made on the status screen show up as green. With a single session, the list is skipped on the
 * first start only, as dettaglioAperto records.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.DeaBeacon;
import com.raltalix.digivents.dto.SessioneCheckin;

import java.util.List;

public class BeaconSessionListActivity extends DeaActivity {
	private ListView lvList;
	private TextView tvTitolo; 
	/**
	 * Stays true for the life of this activity after the automatic jump, so returning from the
	 * status screen shows the list instead of reopening it.
	 */
	private boolean dettaglioAperto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_list);

		lvList = (ListView) findViewById(R.id.lvList);
		tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
		tvTitolo.setText(R.string.session_list);
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SessioneCheckin s = (SessioneCheckin) parent.getItemAtPosition(position);

				Intent i = new Intent(BeaconSessionListActivity.this, BeaconLoginStatusActivity.class);
				i.putExtra("idSessione", s.getId());
				startActivity(i);
			}
		});

		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();

		Utility.setAppFont(mContainer, this);
	}
	
	/**
	 * Only checks that a list was supplied; the beacons themselves are not read. The adapter is
	 * rebuilt on the UI thread so icons are refreshed from ApplicationData, and any error is
	 * discarded.
	 */
	protected void setBeacons(List<DeaBeacon> beacons) {
		if (beacons != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						lvList.setAdapter(new BeaconSessionAdapter());
					} catch (Throwable t) {
					}
				}
			});
		}
	}
	
	/**
	 * Runs each time the screen becomes visible, re-reading the sessions. With exactly one session
	 * it skips the list and opens that session's status, the first time only: back from there shows
	 * the list.
	 */
	protected void onStart() {
		super.onStart();

		List<SessioneCheckin> sess = getSessioni();

		// se è una sola vado subito al dettaglio
		if (sess.size() == 1 && !dettaglioAperto) {
			dettaglioAperto = true;
			SessioneCheckin s = sess.get(0);
			
			Intent i = new Intent(this, BeaconLoginStatusActivity.class);
			i.putExtra("idSessione", s.getId());
			startActivity(i);
		} else {
			// Also reached when there are zero sessions, giving an empty list.
			lvList.setAdapter(new BeaconSessionAdapter());
		}
	}
	
	private List<SessioneCheckin> getSessioni() {
		return ApplicationData.getSessioniAttiveCheckinBeacon();
	}

	static class ViewHolder {
		TextView tvNome;
		ImageView ivImage;
	}

	/**
	 * Each instance reads the sessions again through getSessioni, so a new adapter reflects the
	 * current active sessions.
	 */
	class BeaconSessionAdapter extends ArrayAdapter<SessioneCheckin> {
		private BeaconSessionAdapter() {
			// The resource id is 0 because getView inflates its own row layout and never relies on
			// the superclass's.
			super(BeaconSessionListActivity.this, 0, getSessioni());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			// first let's check the convertView and see if we can reuse it
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.com_raltalix_session_row_layout, null);

				holder = new ViewHolder();

				holder.tvNome = (TextView) v.findViewById(R.id.tvNome);
				holder.ivImage = (ImageView) v.findViewById(R.id.ivImage);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			SessioneCheckin s = getItem(position);

			holder.tvNome.setText(s.getNome());

			if (!ApplicationData.isBeaconLogged(s.getId())) {
				holder.ivImage.setImageResource(R.drawable.red);
			} else {
				holder.ivImage.setImageResource(R.drawable.verde);
			}

			// A new rounded background is built for every row; the radius is 7 scaled by screen
			// density, for example 14 px at density 2.
			GradientDrawable gd = new GradientDrawable();

			gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			gd.setCornerRadius(7 * Utility.getDensity(BeaconSessionListActivity.this));
			gd.setColor(Utility.creaColoreCelle(Color.WHITE));

			v.setBackgroundDrawable(gd);

			// Applies the app font to the row's views, whether the row was just inflated or
			// reused.
			Utility.setAppFont((ViewGroup) v.getRootView(), v.getContext());

			return v;
		}
	}
}
