/*
 * Watches for beacon sightings and turns each matching, active beacon into a one-time personalized
 * message. start builds check-in descriptors from the configured beacons, registers a local
 * broadcast receiver and starts a BeaconsManager. The receiver gets lists of sighted DeaBeacon
 * objects, skips beacons whose preference marker is already set and fills in placeholders. When
 * the app's own package is on top, it shows an alert on the current DeaActivity and also posts a
 * push request; otherwise it only requests the push. sendNotification writes the marker and sends
 * the push off the UI thread, while start and stop are paired through mStarted.
 */
package com.raltalix.digivents.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.components.BeaconsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Beacon;
import com.raltalix.digivents.dto.BeaconPushMessage;
import com.raltalix.digivents.dto.BeaconPushMessageResponse;
import com.raltalix.digivents.dto.DeaBeacon;
import com.raltalix.digivents.dto.SessioneCheckin;
import com.raltalix.digivents.dto.Utente;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BeaconService {


    private static BeaconService me;

    /**
     * True only between a start that found beacons and the next stop, so the receiver is not
     * registered twice and no second manager is created.
     */
    private boolean mStarted;

    private BeaconsManager mBeaconManager;

    /**
     * Receives broadcasts matching BeaconsManager.FILTER_NAME, and only while the service is
     * started.
     */
    private BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            final ArrayList<DeaBeacon> extra = intent.getParcelableArrayListExtra("beacons");

            System.out.println("Dea: " + extra);

            if (extra != null && extra.size() > 0) {

                for (DeaBeacon db : extra) {

                    // A sighted beacon is matched against the configured beacons by UUID, major
                    // and minor; unmatched or inactive ones (isStato false) are ignored.
                    final Beacon bb = ApplicationData.findBeacon(db.getUdid(), db.getMajor(), db.getMinor());

                    if (bb != null && bb.isStato()) {

                        // A non-empty preference under the beacon's save tag means its message was
                        // already handled, so each beacon notifies at most once while that
                        // preference is kept.
                        String alreadySent = Utility.loadUserPreference(context, bb.getPreferenceSaveTag(), "");
                        if (alreadySent.length() > 0) continue;



                        String msg = bb.getMessaggio();
                        Utente ut = ApplicationData.USER_FULL();
                        // Without a loaded user, nothing is shown or sent for this beacon.
                        if (ut != null) {
                            // Placeholders are literal triple-bracket tokens, so "Hi [[[name]]]"
                            // with name Anna becomes "Hi Anna".
                            msg = msg.replaceAll("\\[\\[\\[name\\]\\]\\]", ut.getNome());
                            msg = msg.replaceAll("\\[\\[\\[surname\\]\\]\\]", ut.getCognome());
                            msg = msg.replaceAll("\\[\\[\\[event_name\\]\\]\\]", ApplicationData.getEvento().getDenominazione());

                            // If nothing is left after substitution, the beacon's name is used as
                            // the message.
                            if (msg.isEmpty())
                                msg = bb.getNome();

                            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            // Only the topmost task is checked to decide whether this app is in
                            // the foreground.
                            List<ActivityManager.RunningTaskInfo> rTasks = am.getRunningTasks(1);
                            if (rTasks != null) {
                                Iterator<ActivityManager.RunningTaskInfo> it = rTasks.iterator();
                                while (it.hasNext()) {
                                    ActivityManager.RunningTaskInfo rt = it.next();
                                    // app in foreground: notify and show the alert on the UI thread
                                    if (rt.topActivity.getPackageName().equalsIgnoreCase(context.getPackageName())) {
                                        try {
                                            if (DeaActivity.getCurrent() != null) {
                                                final String msg2 = msg;

                                                // The marker save, push request and alert run on the
                                                // UI thread because the alert needs the activity;
                                                // msg2 is the final copy the runnable can capture.
                                                DeaActivity.getCurrent().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Utility.saveUserPreference(context, bb.getPreferenceSaveTag(), bb.getPreferenceSaveTag());
                                                        sendNotification(context, ut, ApplicationData.ID_EVENTO(), ApplicationData.LINGUA, bb, msg2);
                                                        Utility.showAlert(DeaActivity.getCurrent(), msg2);


                                                    }

                                                });
                                            }
                                            // This returns from onReceive, so later beacons in the
                                            // same broadcast are not processed; if no DeaActivity
                                            // is current, nothing is sent for this beacon.
                                            return;

                                        } catch (Exception ex) {
                                            Log.e("DIGIVENTS-BEACON", ex.getMessage(), ex);
                                            return;
                                        }
                                    }
                                }
                            }
                            // Background path: the push is requested without an alert.
                            sendNotification(context, ut, ApplicationData.ID_EVENTO(), ApplicationData.LINGUA, bb, msg );


                        }
                    }
                }
            }
        }


    };


    /**
     * The guard tests the beacon's raw message, not the substituted one. The marker is written
     * before the request is made, so a request that fails still counts as sent. Offline or
     * blank-message beacons get no marker here and can fire again on a later sighting.
     */
    private void sendNotification(final Context ctx, final Utente ut, final long idEvento, final String lingua, final Beacon bb, final String message) {
        if (IoUtils.isNetworkConnected() && bb != null && !bb.getMessaggio().trim().isEmpty()) {

            Utility.saveUserPreference(ctx, bb.getPreferenceSaveTag(), bb.getPreferenceSaveTag());

            Log.d("BB-MARIO", "invio notifica push");

            // Arguments travel through execute's varargs in a fixed order (user, event id,
            // language, beacon, message) and are cast back by index in doInBackground, so both
            // sides must change together.
            new AsyncTask<Object, Void, BeaconPushMessageResponse>() {

                @Override
                protected BeaconPushMessageResponse doInBackground(Object... params) {

                    try {

                        Utente u = (Utente) params[0];
                        // idEvento was boxed to Long by the varargs call, and this cast unboxes
                        // it.
                        long idE = (Long) params[1];
                        String l = (String) params[2];
                        Beacon b = (Beacon) params[3];
                        String m = (String) params[4];

                        // The subject is the beacon title when it is not blank, otherwise the
                        // beacon name.
                        String s = b.getTitolo() != null && !b.getTitolo().trim().isEmpty() ? b.getTitolo() : b.getNome();

                        // The push is addressed to the user's group channel; a groups value of 3
                        // gives "GROUP_3".
                        String utGroup = "GROUP_" + u.getGroups();

                        BeaconPushMessage bpm = new BeaconPushMessage();
                        bpm.addChannel(utGroup);
                        bpm.setSubject(s);
                        bpm.setText(m);
                        bpm.setBeacon_ID(b.getId());

                        DigiventsApiService ps = ServiceFactory.getApiService();
                        Call<BeaconPushMessageResponse> call = ps.sendPush(idE, u.getId(), l, bpm);
                        // The synchronous execute runs on the AsyncTask worker thread. Any
                        // exception yields null, and onPostExecute makes no use of the result.
                        Response<BeaconPushMessageResponse> resp = call.execute();
                        return resp.body();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(BeaconPushMessageResponse result) {
                    super.onPostExecute(result);
                }
            }.execute(ut, idEvento, lingua, bb, message);

        }
    }

    public static BeaconService getInstance() {
        if (me == null) {
            me = new BeaconService();
        }
        return me;
    }

    private BeaconService() {

    }

    /**
     * Does nothing when already started. With no configured beacons it leaves mStarted false, so a
     * later call can try again once beacons are loaded.
     */
    public void start(Context ctx) {

        if (!mStarted) {
            List<Beacon> beacons = ApplicationData.getBeacons();
            if (beacons != null && beacons.size() != 0 ) {
                ArrayList<SessioneCheckin> list = new ArrayList<>();

                for (Beacon b : beacons) {
                    SessioneCheckin sc = new SessioneCheckin();
                    sc.setBeaconsUuid(b.getUuid());
                    // Major, minor and proximity are narrowed to int for the check-in descriptor.
                    sc.setBeaconsMajor((int) b.getMajor());
                    sc.setBeaconsMinor((int) b.getMinor());
                    sc.setBeaconsProximity((int) b.getProximity());
                    sc.setNome(b.getMessaggio());


                    // Beacons with a null message are left out of monitoring.
                    if (sc.getNome() != null)

                        list.add(sc);

                }
                // The receiver is registered before the manager is created and started, so it is
                // in place for any broadcast the manager sends.
                LocalBroadcastManager.getInstance(ctx).registerReceiver(
                        mBeaconReceiver, new IntentFilter(BeaconsManager.FILTER_NAME));

                mBeaconManager = new BeaconsManager(ctx, list);
                mBeaconManager.onCreate();
                mStarted = true;
            }
            else
            {
                mStarted = false;
            }
        }
    }


    /**
     * Undoes start; calling it when not started only clears the flag.
     */
    public void stop(Context ctx) {
        if (mStarted) {
            mBeaconManager.onDestroy();
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mBeaconReceiver);
        }

        mStarted = false;

    }
}
