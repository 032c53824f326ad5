/*
 * Checks the three fields on the UI thread, then sends the change from a worker thread while a
 * progress dialog covers the screen, and returns to the UI thread to dismiss it and report. When
 * the change succeeds for the logged user, the stored password is replaced and USER_SCAD_PWD is
 * cleared before the screen closes.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.json.JSONObject;

/**
 * Changes the password of "user" ("idUser"): the current one, the new one and the new one again.
 * The server's reply is {"status":"ok"} or {"status":"error","error":...}.
 */
public class CambioPasswordActivity extends DeaActivity {

	/**
	 * Looked up once in onCreate and read by conferma, which receives the clicked View.
	 */
	private EditText etOld;
	private EditText etNew;
	private EditText etRepeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_cambio_password);

		((TextView) findViewById(R.id.tvUser)).setText(getIntent().getStringExtra("user"));
		etOld = (EditText) findViewById(R.id.edOldPassword);
		etNew = (EditText) findViewById(R.id.edNewPassword);
		etRepeat = (EditText) findViewById(R.id.edRepeatPassword);

		OptionsActivity.colora(this, findViewById(R.id.btnConferma), etOld, etNew, etRepeat);
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
	}

	public void conferma(View v) {
		final String oldP = etOld.getText().toString().trim();
		final String newP = etNew.getText().toString().trim();
		// All three values are trimmed first. An empty repeat field gets the required-fields
		// message before the mismatch check is reached.
		if (oldP.length() == 0 || newP.length() == 0 || etRepeat.getText().toString().trim().length() == 0) {
			Utility.showToast(this, getString(R.string.campi_obbligatori));
			return;
		}
		if (!newP.equals(etRepeat.getText().toString().trim())) {
			Utility.showToast(this, getString(R.string.password_diverse));
			return;
		}

		// Read on the UI thread and captured as a final for the worker; 0 when the extra is
		// absent.
		final long idUser = getIntent().getLongExtra("idUser", 0);
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
		new Thread(new Runnable() {
			public void run() {
				final Object res = ContentDownloader.changePassword(idUser, oldP, newP);
				String status = null;
				try {
					// A null or non-String result, or text that is not a JSON object, throws
					// inside the try and leaves status null, so ok is false.
					status = new JSONObject((String) res).optString("status");
				} catch (Exception e) {
				}
				final boolean ok = "ok".equalsIgnoreCase(status);
				// Only the logged account's cached credentials are updated; changing another id
				// leaves them as they were.
				if (ok && idUser == ApplicationData.ID_USER()) {
					ApplicationData.PASSWORD(newP);
					ApplicationData.USER_SCAD_PWD(null);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						if (ok) {
							Utility.showToast(CambioPasswordActivity.this, getString(R.string.password_cambiata));
							finish();
						} else {
							// A null result shows the download error. Any other failure, including
							// a reply that is not JSON, shows the invalid-password message.
							Utility.showToast(CambioPasswordActivity.this, getString(res == null ? R.string.download_error : R.string.invalid_password));
						}
					}
				});
			}
		}).start();
	}
}
