/*
 * Shows the list of events to pick from, or skips straight to SplashActivity when an event id was
 * saved earlier under the "__CODE__" preference. onCreate clears the current event and downloads
 * the list on a worker thread, then posts the result back through a Handler. A single event that
 * needs no password opens at once; otherwise the list is filled and the search box filters it.
 * Picking an event, after a password check where chiedePassword asks for one, runs readAndGo,
 * which stores the id, loads the event's parameters and data in the background and then opens
 * SplashActivity.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.EventiContentAdapter;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.List;

public class EventiActivity extends Activity {

	private EditText etSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// verifico se occorre visualizzare in automatico l'evento principale
		try {
			// A missing preference parses to 0 and a non-numeric one throws into the empty catch,
			// so either way the list is shown; a saved "12" sets event 12 and returns before any
			// layout is set.
			int idEvento = Integer.parseInt(Utility.loadUserPreference(this, "__CODE__", "0"));
			if (idEvento > 0) {
				ApplicationData.ID_EVENTO(idEvento);
				Intent i = new Intent(this, SplashActivity.class);
				// Only this automatic path passes no_main; readAndGo starts SplashActivity without
				// it.
				i.putExtra("no_main", true);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				// Returning here skips setContentView, so no views are built on this path.
				return;
			}
		} catch (Exception e) {}

		setContentView(R.layout.com_raltalix_eventi);
		
		// Clears any earlier event so nothing stays selected while the list is shown; the item
		// click and the single-event path set it again.
		ApplicationData.ID_EVENTO(0);
		OptionsActivity.caseLogout(this, true);
		
		etSearch = (EditText) findViewById(R.id.etSearch);
		
		if (ApplicationData.ID_CLIENTE() == 21)
			findViewById(R.id.llEventi).setBackgroundResource(R.drawable.bg_cisl);

		
		// Only for client 79 the header is hidden and the QR reader button is shown; its scan
		// comes back through onActivityResult with request code 101.
		if (ApplicationData.ID_CLIENTE() == 79) {
			findViewById(R.id.ivEventiHeader).setVisibility(View.GONE);
			findViewById(R.id.llNav).setVisibility(View.VISIBLE);
			findViewById(R.id.ivQrReader).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvTitoloList)).setTextColor(Color.parseColor("#9A7D3A"));
			findViewById(R.id.ivQrReader).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventiActivity.this, CaptureActivity.class);
					intent.putExtra("filtro", "null");
					startActivityForResult(intent, 101);
				}
			});
		}
		
		
		if (ApplicationData.ID_CLIENTE() == 107) 
			((ImageView) findViewById(R.id.ivEventiHeader)).setImageResource(R.drawable.header_acc);
		
		try {
			final ListView lv = (ListView) findViewById(R.id.lvEventi);
			// The dialog is dismissed in the worker's finally block, whether the download worked
			// or failed.
			final ProgressDialog progress =
					ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));

			final Handler h = new Handler();

			etSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Until the download finishes the list has no adapter, so typing before then
					// filters nothing.
					EventiContentAdapter adapter = (EventiContentAdapter) lv.getAdapter();
					if (adapter != null)
						adapter.getFilter().filter(s);
				}
			});

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// getData blocks on the network, which is why it runs off the UI thread.
						final List<Evento> data = getData();

						// The Handler was created on the UI thread, so posting to it moves the
						// list update back there, where views may be touched.
						h.post(new Runnable() {

							@Override
							public void run() {
								if (data != null) {
									// Exactly one event with no password prompt skips the list and
									// opens at once; an empty list just shows no rows.
									if (data.size() == 1 && !chiedePassword(data.get(0))) {
										ApplicationData.ID_EVENTO(data.get(0).getId());
										readAndGo(data.get(0));
									} else {
										EventiContentAdapter adapter = new EventiContentAdapter(EventiActivity.this, R.layout.com_raltalix_messaggi_row_layout, data);
										lv.setAdapter(adapter);
									}
								}
							}
						});
					} catch (Exception e) {
					} finally {
						progress.dismiss();
					}
				}
			}).start();

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					final Evento e = (Evento) parent.getAdapter().getItem(position);
					if (chiedePassword(e)) {
						final EditText etPassword = new EditText(EventiActivity.this);
						etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						etPassword.setHint(R.string.insert_password);
						new AlertDialog.Builder(EventiActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.insert_password)
						.setCancelable(true)
						.setView(etPassword)
						.setPositiveButton("Ok",       			
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String typed = etPassword.getText().toString();
								// The typed text must be non-blank and is compared ignoring case,
								// so "Abc" matches a stored "abc"; blank or wrong input shows the
								// invalid-password toast and the event stays closed.
								if (typed.trim().length() > 0 && typed.equalsIgnoreCase(e.getPassword())) {
									ApplicationData.ID_EVENTO(e.getId());
									readAndGo(e);
								} else
									Utility.showToast(EventiActivity.this, getString(R.string.invalid_password));

								dialog.dismiss();

							}
						})
						.show();
					} else {
						ApplicationData.ID_EVENTO(e.getId());
						readAndGo(e);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A private event with a password asks for it before it opens. */
	private static boolean chiedePassword(Evento e) {
		// All four conditions must hold; a private event whose password is empty or only spaces,
		// or ASK_PWD set to false, opens with no prompt.
		return e.isEventoPrivato() && e.getPassword() != null && e.getPassword().trim().length() > 0 && ConfigConstants.ASK_PWD;
	}

	private void readAndGo(Evento e) {
		// The list entry is stored first, so ApplicationData holds an event even if the download
		// below fails; readEvento replaces it on success.
		ApplicationData.setEvento(e);
		// Saving the id makes the next onCreate skip the list and open this event directly.
		Utility.saveUserPreference(EventiActivity.this, "__CODE__", "" + e.getId());
		
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress = Utility.showWaitDialog(EventiActivity.this, true);
			};
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Log.d("DIGIVENTS-INIT", "LEGGO I PARAMETRI PER L'EVENTO " + ApplicationData.ID_EVENTO());
					// Both reads use ApplicationData.ID_EVENTO, which every caller sets before
					// readAndGo; a failure is only logged, and onPostExecute still opens
					// SplashActivity.
					ApplicationData.setParametriEvento(ContentDownloader.readParametriEvento());
					Log.d("DIGIVENTS-INIT", "PARAMETRI OK");
					
					Log.d("DIGIVENTS-INIT", "LEGGO I DATI PER L'EVENTO " + ApplicationData.ID_EVENTO());
					ApplicationData.setEvento(ContentDownloader.readEvento());
					Log.d("DIGIVENTS-INIT", "DATI EVENTO OK");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void aVoid) {
				progress.dismiss();
				Utility.inizializeParse(EventiActivity.this);
				Intent i = new Intent(EventiActivity.this, SplashActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(i);
			}
		}.execute();
	}

	public List<Evento> getData() {
		// Offline, or when login or the download fails, the list stored earlier in ApplicationData
		// is returned instead; if that is null the caller shows nothing.
		if (IoUtils.isNetworkConnected()) {
			try {
				IoUtils.login(EventiActivity.this);
				List<Evento> eventi = ContentDownloader.readEventi();
				ApplicationData.setEventi(eventi);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ApplicationData.getEventi();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 matches the request started by the QR reader button; the scanned text in the "data"
		// extra is opened as a URL.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent(this, HtmlActivity.class);
			i.putExtra("url", data.getStringExtra("data"));
			startActivity(i);
		}
	}
}
