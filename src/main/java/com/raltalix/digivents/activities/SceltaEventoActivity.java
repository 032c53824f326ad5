/*
 * Entry screen where the user picks an event by code. If a positive event id is saved in the
 * "__CODE__" preference, it hands straight off to SplashActivity. Otherwise entra looks up the
 * typed code on a background AsyncTask, loads the event's parameters and data into
 * ApplicationData, saves the id and restarts the flow at SplashActivity in a fresh task. A long
 * press on the header image opens a password dialog that leads to EventiActivity.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

public class SceltaEventoActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_scelta_evento);
        // The id is stored as a string; the default "0" means no event has been chosen yet, so the
        // else branch shows the code entry screen.
        int idEvento = Integer.parseInt(Utility.loadUserPreference(this, "__CODE__", "0"));
        if (idEvento > 0) {
            ApplicationData.ID_EVENTO(idEvento);
            Intent i = new Intent(this, SplashActivity.class);
            i.putExtra("no_main", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            // finish() removes this screen so Back does not return to it.
            finish();
        } else {
            findViewById(R.id.imgHeadTop).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final EditText etPassword = new EditText(SceltaEventoActivity.this);
                    // Text class with the password variation, so the typed characters are masked.
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    etPassword.setHint(R.string.insert_password2);

                    new AlertDialog.Builder(SceltaEventoActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.insert_password2)
                            .setCancelable(true)
                            .setView(etPassword)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entry is compared, ignoring case, with a fixed string; a
                                    // mismatch shows a toast, and the dialog closes in both cases.
                                    if (etPassword.getText().toString().equalsIgnoreCase("goapp")) {
                                        Intent i = new Intent(SceltaEventoActivity.this, EventiActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                    } else {
                                        Utility.showToast(SceltaEventoActivity.this, getString(R.string.invalid_password));
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // Returning false leaves the long press unconsumed, so the view may still
                    // handle the release as an ordinary click.
                    return false;
                }
            });

            // Shows "v. " plus versionName; if the package lookup fails, the text view keeps its
            // layout text.
            try {
                PackageManager packageManager = this.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
                String version = "v. " + packageInfo.versionName;
                ((TextView) findViewById(R.id.text_versione)).setText(version);

            } catch (PackageManager.NameNotFoundException e) {

            }
        }
    }

    public void entra(View v) {
        final EditText et = (EditText) findViewById(R.id.etIdEvento);
        String code = et.getText().toString();
        new AsyncTask<String, Void, Evento>() {
            // Per-task state: progress is created in onPreExecute and dismissed in onPostExecute.
            // failed carries a background exception across to the UI thread, so it can tell a
            // download error from a code that matched no event.
            ProgressDialog progress = null;
            boolean failed = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = Utility.showWaitDialog(SceltaEventoActivity.this, true);
            }

            @Override
            protected Evento doInBackground(String... params) {
                Evento evento = null;
                try {
                    // Login comes first; readEvento(code) returning null means the code matched no
                    // event, which leaves evento null and failed false.
                    IoUtils.login(SceltaEventoActivity.this);
                    Evento e = ContentDownloader.readEvento(params[0]);

                    if (e != null) {
                        // The id is stored before the reads that take no argument, so the logged
                        // ids and ApplicationData.ID_EVENTO() already name the resolved event; the
                        // task returns the Evento stored by setEvento, not the first lookup.
                        ApplicationData.ID_EVENTO(e.getId());
                        Log.d("DIGIVENTS-INIT", "LEGGO I PARAMETRI PER L'EVENTO " + ApplicationData.ID_EVENTO());
                        ApplicationData.setParametriEvento(ContentDownloader.readParametriEvento());
                        Log.d("DIGIVENTS-INIT", "PARAMETRI OK");
                        Log.d("DIGIVENTS-INIT", "LEGGO I DATI PER L'EVENTO " + ApplicationData.ID_EVENTO());
                        ApplicationData.setEvento(ContentDownloader.readEvento());
                        Log.d("DIGIVENTS-INIT", "DATI EVENTO OK");
                        evento = ApplicationData.getEvento();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    failed = true; // no answer: not a wrong code
                }
                return evento;
            }

            @Override
            protected void onPostExecute(Evento evt) {
                super.onPostExecute(evt);
                // Runs on the UI thread; the wait dialog closes before either outcome is shown.
                progress.dismiss();
                if (evt != null) {
                    try {
                        ApplicationData.ID_EVENTO(evt.getId());
                        // Clears the stored Parse keys, then saves the id to "__CODE__" so the
                        // next launch goes straight to SplashActivity, before Parse is initialized
                        // again; CLEAR_TASK removes this screen. Any exception in these steps
                        // shows the wrong-code alert.
                        Utility.saveUserPreference(SceltaEventoActivity.this, "PARSE_APP_KEY", "");
                        Utility.saveUserPreference(SceltaEventoActivity.this, "PARSE_CLIENT_KEY", "");
                        ApplicationData.setEvento(evt);
                        Utility.saveUserPreference(SceltaEventoActivity.this, "__CODE__", ""+evt.getId());
                        Utility.inizializeParse(SceltaEventoActivity.this);
                        Intent i = new Intent(SceltaEventoActivity.this, SplashActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(i);
                    } catch (Exception e) {
                        Utility.showAlert(SceltaEventoActivity.this, R.string.codice_evento_errato);
                    }
                } else {
                    // failed true means the background work threw; false with a null event means
                    // the code matched nothing.
                    Utility.showAlert(SceltaEventoActivity.this, failed ? R.string.download_error : R.string.codice_evento_errato);
                }
            }
        }.execute(code);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
