/*
 * Each public instance method takes the clicked View and runs one option. Updating data clears the
 * IoUtils cache and downloads everything on a worker thread, then broadcasts ACTION_UPDATE_UI so
 * the navigation drawer redraws. The static caseLogout and colora are shared with other screens:
 * logout undoes the login state held in ApplicationData and leaves the user's push channels, and
 * colora applies the event's colours.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.garvezo.pushnotifications.PushManager;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.uiadapters.navigation.NavigationDrawerManager;

/**
 * Options of the side menu: update data, change password and logout. Its statics log out and open
 * the password change for the other screens.
 */
public class OptionsActivity extends DeaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_options);

		// password change and logout are for a logged user
		if (ApplicationData.ID_USER() <= 0) {
			findViewById(R.id.btnCambioPwd).setVisibility(View.GONE);
			findViewById(R.id.btnLogout).setVisibility(View.GONE);
		}
		colora(this, findViewById(R.id.btnAggiornaDati), findViewById(R.id.btnCambioPwd), findViewById(R.id.btnLogout));
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
	}

	public void aggiornaDati(View v) {
		// Checked before the dialog opens, so a tap while offline only shows a toast.
		if (!IoUtils.isNetworkConnected()) {
			Utility.showToast(this, getString(R.string.download_error));
			return;
		}
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A failure in either call is only logged. The UI update is still broadcast
					// and the dialog still dismissed.
					IoUtils.clearCache();
					ContentDownloader.downloadAll(false, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LocalBroadcastManager.getInstance(OptionsActivity.this).sendBroadcast(new Intent(NavigationDrawerManager.ACTION_UPDATE_UI));
						pd.dismiss();
					}
				});
			}
		}).start();
	}

	public void cambioPassword(View v) {
		cambioPassword(this);
	}

	public void logout(View v) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.logout_confirm_message)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						caseLogout(OptionsActivity.this, false);
					}
				}).setNegativeButton(android.R.string.no, null)
				.show();
	}

	/**
	 * Passes the logged user's name and id, the two extras CambioPasswordActivity reads.
	 */
	public static void cambioPassword(Activity act) {
		Intent intent = new Intent(act, CambioPasswordActivity.class);
		intent.putExtra("user", ApplicationData.USER());
		intent.putExtra("idUser", ApplicationData.ID_USER());
		act.startActivity(intent);
	}

	/**
	 * Clears the logged user (what the login sets) and stops the user's push channels. With
	 * soloDati the caller stays where it is (the event list clears a previous login); otherwise the
	 * login screen opens, as SplashActivity chooses it, and then the start again.
	 */
	public static void caseLogout(Activity act, boolean soloDati) {
		// Read before the fields are cleared, because the channel names are built from them. For
		// example, groups "3,5" and user 42 leave GROUP_3, GROUP_5 and chat_42.
		final String groups = ApplicationData.GROUPS();
		final long idUser = ApplicationData.ID_USER();
		if (PushManager.libraryInitialized()) {
			if (groups != null && groups.length() > 0) {
				for (String g : groups.split(",")) PushManager.getPushProvider().unsubscribeChannelAsync("GROUP_" + g);
			}
			if (idUser > 0) PushManager.getPushProvider().unsubscribeChannelAsync("chat_" + idUser);
		}

		// Every login field is cleared whether or not the push library is running, so logout works
		// offline too.
		ApplicationData.LOGGED = false;
		ApplicationData.GROUPS(null, false);
		ApplicationData.USER(null);
		ApplicationData.PASSWORD(null);
		ApplicationData.ID_USER(null);
		ApplicationData.USER_SCAD_PWD(null);
		ApplicationData.USER_CESS(null);
		ApplicationData.USER_FULL(null);
		ApplicationData.BEACONLOGOUT();

		if (!soloDati) {
			// SigninActivity when any of the QR code, social login or new-user flags is on, else
			// LoginActivity. CLEAR_TASK with NEW_TASK drops the whole back stack, so back cannot
			// return to the logged user's screens.
			Intent i = new Intent(act, ConfigConstants.USE_QRCODE_LOGIN || ConfigConstants.USE_SOCIAL_LOGIN || ConfigConstants.ALLOW_NEW_USER
					? SigninActivity.class : LoginActivity.class);
			i.putExtra("clazz", "com.raltalix.digivents.activities.SplashActivity");
			i.putExtra(DeaActivity.PARAM_NAME_MOSTRA_ACTIONBAR, false);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			act.startActivity(i);
		}
	}

	/** Gives buttons and fields the event's cell colours, as the login screen does. */
	static void colora(Activity act, View... views) {
		Evento e = ApplicationData.getEvento();
		// getBgCellColor and getCellFontColor must not be null, since isEmpty is called on them.
		// An empty cell font colour falls back to the event's font colour.
		String bg = e.getBgCellColor();
		String fg = e.getCellFontColor().isEmpty() ? e.getFontColor() : e.getCellFontColor();
		for (View v : views) {
			// An empty background keeps the view's own background. A non-empty but invalid colour
			// string makes Color.parseColor throw.
			if (!bg.isEmpty()) {
				GradientDrawable gd = new GradientDrawable();
				// The radius is 5 density-independent pixels, e.g. 10 px at density 2.
				gd.setCornerRadius(5 * Utility.getDensity(act));
				gd.setColor(Color.parseColor(bg));
				v.setBackground(gd);
			}
			// With no font colour at all, the text colours are left alone.
			if (fg.isEmpty()) continue;
			// A group has all of its text recoloured. Any other view must be a TextView, or the
			// cast throws.
			if (v instanceof ViewGroup) Utility.setViewGroupTextColor((ViewGroup) v, Color.parseColor(fg));
			else Utility.setTextViewColor((android.widget.TextView) v, Color.parseColor(fg));
		}
	}
}
