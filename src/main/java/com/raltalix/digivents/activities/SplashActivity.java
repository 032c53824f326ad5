/*
 * Startup screen that fills ApplicationData's global fields, then routes the launch. Without an
 * event id it opens EventiActivity or the code entry screen, depending on two ConfigConstants
 * flags. With an id it waits for PushManager, makes sure the event is loaded and continues in
 * init, which is reached directly, after a background login, or from a local broadcast once the
 * push library is ready. The broadcast receiver is unregistered in onDestroy. From init, a
 * background task downloads content, and the UI thread then opens login, signin or HomeActivity.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garvezo.pushnotifications.PushManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Statistica;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.Locale;

public class SplashActivity extends Activity {
    private ImageView ivSplash;
    View rlMain;
    ProgressBar pbProgress;
    private GoogleAnalyticsTracker tracker;
    private BroadcastReceiver mInited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.com_raltalix_splash);
        ApplicationData.FILES_DIR = SplashActivity.this.getCacheDir().toString();
        ApplicationData.APPLICATION = SplashActivity.this.getApplication();
        // Upper-cased language code of the default locale, such as "it" becoming "IT".
        ApplicationData.LINGUA = Locale.getDefault().getLanguage().toUpperCase();

        Utility.getDisplaySize(this);
        Log.d("DIGIVENTS-INIT", "SPLASH ONCREATE ID_EVENTO:" + ApplicationData.ID_EVENTO());

        // Both flags false send the user to the event list; either flag true sends them to code
        // entry. This activity is not finished on this path.
        if (ApplicationData.ID_EVENTO() <= 0){//SOLO SE NON HO IL CODICE PREFERENCE SALVATO
            if (!ConfigConstants.EVENT_CODE && !ConfigConstants.DIGIVENTS_READY) {
                Intent i = new Intent(SplashActivity.this, EventiActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {//SE NON E' STATO SPECIFICATO L'ID EVENTO! NELLE COSTANTI, ALLORA CHIEDO IL CODICE ALL'UTENTE
                Intent i = new Intent(SplashActivity.this, SceltaEventoActivity.class);

                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } else {

            // ivSplash and pbProgress are only looked up on this branch, which is the only one
            // that leads to init.
            ivSplash = (ImageView) SplashActivity.this.findViewById(R.id.iv_splash);
            if (ConfigConstants.SHOW_SPLASH) {
                // The bundled splash shows at once; init may replace it with the event's own
                // image.
                ivSplash.setImageResource(R.drawable.splash);
                ivSplash.setVisibility(View.VISIBLE);
            }

            pbProgress = (ProgressBar) SplashActivity.this.findViewById(R.id.pbWait);
            rlMain = SplashActivity.this.findViewById(R.id.rlMain);

            Utility.getDensity(SplashActivity.this);
            Utility.getDisplaySize(SplashActivity.this);

            if (PushManager.libraryInitialized()) {
                // A cached event is reused only when its id matches ID_EVENTO(). Otherwise it is
                // cleared, and ApplicationData.getEvento() is called after login off the UI
                // thread, with its result discarded. Errors are only logged; init still runs and
                // decides from whether an event is now available.
                if(ApplicationData.getEvento() != null && ApplicationData.getEvento().getId() == ApplicationData.ID_EVENTO()) {
                    init();
                } else {
                    ApplicationData.setEvento(null);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                IoUtils.login(SplashActivity.this);
                                ApplicationData.getEvento();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            init();
                        }
                    }.execute();


                }
            } else {
                // The receiver is kept in mInited for onDestroy; the action string must match the
                // one broadcast when the push library finishes starting, and each such broadcast
                // calls init again.
                LocalBroadcastManager.getInstance(this).registerReceiver(mInited = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        init();
                    }
                }, new IntentFilter("com.digivents.pushmanager.inited"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mInited stays null when the push library was already initialized or no event id was
        // saved.
        if (mInited != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mInited);
        }

    }

    private void init() {
        Log.d("DIGIVENTS-INIT", "SPLASH INIT ID_EVETO " + ApplicationData.ID_EVENTO() + " EVENTO IS NULL " + (ApplicationData.getEvento() == null));
        if (ConfigConstants.SHOW_WAIT && pbProgress != null) {
            pbProgress.setVisibility(View.VISIBLE);
        }
        // With no event loaded there is nothing to show, so the activity just finishes.
        if (ApplicationData.getEvento() == null) {
            finish();
        } else {
            if (ApplicationData.getEvento() != null
                    && ApplicationData.getEvento().getSplashscreen() != null
                    && !ApplicationData.getEvento().getSplashscreen().trim().isEmpty()) {
                try {
                    Log.d("DIGIVENTS-INIT", "SETTO LO SPLASH " + ApplicationData.getEvento().getSplashscreen());
                    // Utility.createDrawable builds the image from the event's splashscreen
                    // string; on an exception the error is logged and the current splash stays.
                    Drawable drw = Utility.createDrawable(ApplicationData.getEvento().getSplashscreen());
                    Log.d("DIGIVENTS-INIT", "SPLASH DRW " + drw);
                    ivSplash.setImageDrawable(drw);
                    ivSplash.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("DIGIVENTS-INIT", "SETTO LO SPLASH", e);
                }
            } else {
                Log.d("DIGIVENTS-INIT", "NON SETTO LO SPLASH, SPLASH " + ApplicationData.getEvento().getSplashscreen());
            }

            // The app-opening stat is added before the connectivity check, so it is recorded even
            // when the launch then stops with the no-data toast.
            Statistica stat = new Statistica(SplashActivity.this
                    , 0
                    , StatsManager.StatsType.APPOPENING
                    , 0
                    , StatsManager.StatsType.UNKNOWN
            );
            StatsManager.getInstance().addStats(stat);
            //se l'applicazione può andare in funzione, avvio il caricamento dei contenuti
            if (IoUtils.isNetworkConnected() || IoUtils.isLocalCacheBuilded()) {

                // Content loads only when there is a network or a built local cache; otherwise a
                // toast is shown and the activity finishes.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        long start = System.currentTimeMillis();
                        // The results of getEvento and getParametriEvento are discarded here, and
                        // downloadAll(false, false) follows. Then, when a push provider exists,
                        // the channels from buildPushChannel, split on commas, are subscribed,
                        // with subscribe errors ignored.
                        ApplicationData.getEvento();

                        ApplicationData.getParametriEvento();
                        ContentDownloader.downloadAll(false, false);
                        if (PushManager.getPushProvider() != null) {
                            String channel = Utility.buildPushChannel();
                            try {
                                PushManager.getPushProvider().subscribeChannels(channel.split(","));
                            } catch (Exception e1) {

                            }
                        }
                        // lo splash resta visibile almeno 3 secondi
                        long elapsed = System.currentTimeMillis() - start;
                        // Only the remaining time is slept: work that took 1200 ms sleeps 1800 ms,
                        // and work over 3000 ms does not sleep at all.
                        if (elapsed < 3000) {
                            try {
                                Thread.sleep(3000 - elapsed);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);


                        //I dati sono stati caricati quindi posso proseguire.
                        if (ApplicationData.getEvento() != null &&
                                (ApplicationData.getEvento().isAutenticazione() && ApplicationData.GROUPS() == null)) {// se è richiesta autenticazione vado al login.
                            // Login is needed only when the event requires authentication and
                            // GROUPS() is null. LoginActivity is used when QR, social and new-user
                            // login are all disabled, SigninActivity otherwise. This intent
                            // carries no task flags, so the splash stays in the back stack, unlike
                            // the HomeActivity path, which clears the task.
                            Intent i = null;

                            if (((!ConfigConstants.USE_QRCODE_LOGIN)
                                    && (!ConfigConstants.USE_SOCIAL_LOGIN)
                                    && (!ConfigConstants.ALLOW_NEW_USER))
                                    ) {
                                i = new Intent(getBaseContext(), LoginActivity.class);

                            } else {
                                i = new Intent(getBaseContext(), SigninActivity.class);

                            }
                            i.putExtra("clazz", "com.raltalix.digivents.activities.SplashActivity");
                            i.putExtra("MOSTRA_ACTION_BNAR", false);

                            startActivity(i);

                        } else {
                            Intent i = new Intent(getBaseContext(), HomeActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(i);
                        }
                    }
                }.execute();


                // This runs on the UI thread right after the task is started, not after it
                // finishes; the tracker opens a session with a 20 second dispatch period and sets
                // four custom variables before tracking the "App opening" page view.
                String analytics = ApplicationData.getEvento().getGoogleAnalitics();

                if (analytics != null && analytics.trim().length() > 0) {
                    tracker = GoogleAnalyticsTracker.getInstance();
                    tracker.startNewSession(analytics, 20, this);
                    String track = "App opening";
                    tracker.setCustomVar(1, "UDID", Utility.getDeviceId(this), 1);
                    tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
                    tracker.setCustomVar(3, "App Version", Utility.getAppVersion(this), 1);
                    tracker.setCustomVar(4, "Event ID", "" + ApplicationData.getEvento().getId(), 3);
                    tracker.trackPageView(track);
                }
            } else {
                Toast.makeText(this, getString(R.string.no_data_no_internet), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
