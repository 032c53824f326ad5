/*
 * Shows the beacon check-in state of the session named by the idSessione extra and lets the user
 * check in once that session's beacon is seen. If the session is not already logged, the screen
 * listens for local "BEACONS" broadcasts. On the first beacon matching the session's UUID, major
 * and minor, setBeaconVisto stops listening and asks for confirmation. Confirming sends the
 * check-in to the server in an AsyncTask. Only a reply containing an ok status records the
 * check-in locally and turns the indicator green.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.DeaBeacon;
import com.raltalix.digivents.dto.SessioneCheckin;
import com.raltalix.digivents.dto.Utente;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class BeaconLoginStatusActivity extends DeaActivity {
	/**
	 * 0 when the extra is missing.
	 */
	private long mIdSessione;
	/**
	 * Set on the first match so the confirmation dialog appears once, even if further broadcasts
	 * arrive before the receiver is removed.
	 */
	private boolean mAlert;
	/**
	 * Found by id in onCreate; the receiver uses it for beacon matching, and setBeaconVisto uses
	 * it for the dialog text.
	 */
	private SessioneCheckin mSessione;
	private ImageView ivStatus;
	private TextView tvStatus;
	private TextView tvCheckin;
	private TextView tvUsername;
	private TextView tvTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_beaconloginstatus);

		mIdSessione = getIntent().getLongExtra("idSessione", 0);
		
		ivStatus = (ImageView) findViewById(R.id.ivStatus);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvCheckin = (TextView) findViewById(R.id.tvCheckin);
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		tvTag = (TextView) findViewById(R.id.tvTagBeaconLoginStatus);

		tvUsername.setText(getString(R.string.user_beacon, ApplicationData.USER()));

		if (ApplicationData.ID_EVENTO() == 327) {
			Utente ut = ApplicationData.USER_FULL();
			// The tag is shown only when it is non-blank; otherwise the view keeps its layout
			// visibility.
			if (ut != null && ut.getTag() != null && !ut.getTag().trim().isEmpty()) {
				tvTag.setText(ut.getTag());
				tvTag.setVisibility(View.VISIBLE);
			}
		}

		mAlert = false;
		
		for (SessioneCheckin s : ApplicationData.getSessioniCheckin()) {
			if (s.getId() == mIdSessione) {
				mSessione = s;
				break;
			}
		}
		tvCheckin.setText(tvCheckin.getText() + " " + mSessione.getNome());
		
		if (ApplicationData.isBeaconLogged(mIdSessione)) {
			setCheckinOk();
		} else {
			ivStatus.setImageResource(R.drawable.red);
			tvStatus.setText(R.string.beacon_nocheckin);
			
			// For this user name, an alert is shown and no receiver is registered, so no beacon
			// check-in can start from this screen.
			if ("unkwnown".equalsIgnoreCase(ApplicationData.USER())) {
				new AlertDialog.Builder(BeaconLoginStatusActivity.this).setTitle(R.string.app_name).setMessage(R.string.beacon_nologin).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			} else {
				// Unregistered in setBeaconVisto on the first match, in onBackPressed or in onDestroy.
				LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("BEACONS"));
			}
		}

		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();

		Utility.setAppFont(mContainer, this);
	}

	/**
	 * Switches the indicator to green and re-shows the user name; called both for sessions already
	 * logged and after a successful server check-in.
	 */
	public void setCheckinOk() {
		ivStatus.setImageResource(R.drawable.verde);
		tvStatus.setText(R.string.beacon_checkinok);

		tvUsername.setVisibility(View.VISIBLE);
		tvUsername.setText(getString(R.string.user_beacon, ApplicationData.USER()));
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<DeaBeacon> beacons = intent.getParcelableArrayListExtra("beacons");

			if (beacons != null) {
				for (DeaBeacon b : beacons) {
					// All three fields must match, and the UUID comparison ignores case. The loop
					// stops at the first match, and errors from setBeaconVisto are discarded.
					if (b.getUdid().equalsIgnoreCase(mSessione.getBeaconsUuid()) && b.getMajor() == mSessione.getBeaconsMajor() && b.getMinor() == mSessione.getBeaconsMinor()) {
						try {
							setBeaconVisto(b);
						} catch (Throwable t) {
						}
						break;
					}
				}
			}
		}
	};

	public void setBeaconVisto(DeaBeacon beacon) {
		if (!mAlert) {
			mAlert = true;
			
			// The receiver is removed before the dialog opens, so later beacon lists are not
			// processed even if the user cancels.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

			new AlertDialog.Builder(BeaconLoginStatusActivity.this).setTitle(R.string.app_name).setMessage(getString(R.string.beacon_checkin, ApplicationData.getEvento().getDenominazione(), ApplicationData.USER(), mSessione.getNome())).setPositiveButton(R.string.checkin, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					new AsyncTask<Void, Void, String>() {
						private ProgressDialog progress;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();

							progress = Utility.showWaitDialog(BeaconLoginStatusActivity.this, true);
						}

						@Override
						protected String doInBackground(Void... params) {
							String s;

							try {
								// Query carries the event, the user and the session ids; the reply
								// body is returned as a string, or null on any I/O failure.
								String url = ApplicationData.BASE_URL + "api/checkin/checkin.ashx?m=setMovimentoBeacon";
								url = url + "&IdEvento=" + ApplicationData.ID_EVENTO();
								url = url + "&idUser=" + ApplicationData.ID_USER();
								byte[] buff = IoUtils.readRemoteFile(url + "&idSessione=" + mIdSessione);

								// Decoded with the platform default charset.
								s = new String(buff);
							} catch (Exception e) {
								e.printStackTrace();
								s = null;
							}

							return s;
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);

							progress.dismiss();

							if (result == null || result.length() == 0) {
								Utility.showAlert(BeaconLoginStatusActivity.this, R.string.no_checkin);
							} else {
								// This is a literal substring test that expects exactly one space
								// after the colon. Any other reply goes to the JSON branch, which
								// shows the message mapped from its "error" field, or no_checkin
								// if parsing fails.
								if (result.contains("\"status\": \"ok\"")) {
									// Recorded locally only once the server has recorded it.
									ApplicationData.BEACONLOGIN(mIdSessione);
									setCheckinOk();

									Utility.showAlert(BeaconLoginStatusActivity.this, R.string.checkin_ok);
								} else {
									try {
										JSONObject obj = new JSONObject(result);

										Utility.showAlert(BeaconLoginStatusActivity.this, HomeActivity.getStringByErrorMessage(BeaconLoginStatusActivity.this, obj.getString("error")));
									} catch (Exception e) {
										Utility.showAlert(BeaconLoginStatusActivity.this, R.string.no_checkin);
									}
								}
							}
						}
					}.execute();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				// Cancelling leaves for HomeActivity without checking in.
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					Intent i = new Intent(BeaconLoginStatusActivity.this, HomeActivity.class);
					startActivity(i);
				}
			}).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Removes the receiver and opens HomeActivity instead of calling the superclass, so this
		// activity is not finished by the back key.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

		Intent i = new Intent(this, HomeActivity.class);
		startActivity(i);
	}

	@Override
	public void onDestroy() {
		// Covers the case where the screen is destroyed while still listening.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
