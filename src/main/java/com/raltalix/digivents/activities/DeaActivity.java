/*
 * Base screen that the app's activities extend. Once a subclass calls setContentView(int), it
 * builds the shared action bar, header, navigation drawer and background. It also turns a menu
 * function's object types into the intent for the right screen. A click flows from
 * getFunzioniClickListener to createIntentForTO, which picks a target by tag, label or base type,
 * then to avviaActivity, which records statistics and diverts to sign-in when needed, and finally
 * to the overridden startActivity, which remaps the class into the running package. onCreate
 * registers local receivers for UI refresh, push and chat messages and beacon lists, and onDestroy
 * unregisters them. The static me field marks the screen in front, and check-in flows use two
 * request codes: a chosen session is saved and later sent with a scanned QR code.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.BeaconsManager;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Appuntamento;
import com.raltalix.digivents.dto.DeaBeacon;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.Funzione;
import com.raltalix.digivents.dto.ListItem;
import com.raltalix.digivents.dto.SessioneCheckin;
import com.raltalix.digivents.dto.Statistica;
import com.raltalix.digivents.dto.TipoOggetto;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.services.BeaconService;
import com.raltalix.digivents.services.MediolanumService;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.uiadapters.navigation.NavigationDrawerManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class DeaActivity extends FragmentActivity {

    /**
     * Intent extra holding a string; showBackButton shows the back button only when the value
     * equals "S" ignoring case, and also shows it when the extra is absent.
     */
    public static final String PARAM_BACK_BUTTON_VISIBLE = "BACK_BUTTON_VISIBLE";
    /**
     * Boolean extra read by hideHeaderImage; createIntentForTO copies TipoOggetto.isMostraHeader()
     * into it for every intent it returns.
     */
    public static final String PARAM_NAME_MOSTRA_HEADER = "MOSTRA_HEADER";
    /**
     * Boolean extra read by hideActionBar; when present and false, the action bar is hidden.
     */
    public static final String PARAM_NAME_MOSTRA_ACTIONBAR = "MOSTRA_ACTION_BNAR";

    /**
     * Returns the screen last marked as in front by onStart or onResume, or null after that screen
     * stopped and no other one took its place.
     */
    public static DeaActivity getCurrent(){
        return me;
    }
    /**
     * Shared by all instances; the opened-message receivers compare against it so that a broadcast
     * heard by every live screen is handled once.
     */
    private static DeaActivity me;
    /**
     * Created in setContentView(int), not in onCreate (which sets it to null), so the drawer
     * refreshes in onStart and updateBadgeCount only happen once a layout has been set.
     */
    private NavigationDrawerManager mDrawerManager;

    /**
     * Latest beacon list from the "BEACONS" local broadcast; stays null until the first broadcast
     * arrives, which only happens when the beacon receiver was registered.
     */
    protected List<DeaBeacon> mBeacons;

    protected Handler handler = new Handler();

    public Handler getHandler() {
        return handler;
    }

    /**
     * Runs on a new thread so the network call to ServiceFactory's trace service never blocks the
     * caller. Builds a payload from ApplicationData.PASSWORD() and the action, optionally fills
     * Analytics custom variables, calls trace and logs the reply. On success it stores the
     * preference "TRACE_" + action = "ok". On any exception it reports the exception text to the
     * tracker instead, and nothing is stored.
     */
    public static void sendMediolanumTrace(final String action, final Activity act, final GoogleAnalyticsTracker tracker) {

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediolanumService.Payload p = new MediolanumService.Payload();
                        p.setId(ApplicationData.PASSWORD());
                        p.setAction(action);

                        // Custom variable slots 1 to 4 carry the device id,
                        // ApplicationData.USER(), app version and event id, the same slots
                        // createIntentForTO fills, so page views from both paths are tagged alike.
                        if (tracker != null) {
                            tracker.setCustomVar(1, "UDID", Utility.getDeviceId(act), 1);
                            tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
                            tracker.setCustomVar(3, "App Version", Utility.getAppVersion(act), 1);
                            tracker.setCustomVar(4, "Event ID", "" + ApplicationData.getEvento().getId(), 3);
                            tracker.setCustomVar(5, "UrlService", "http://trace.customer.example/2016/ws/trace");
                        }

                        Object o = ServiceFactory.getMediolanumService().trace(p);
                        Log.i("mTRACE", "" + o);

                        if (tracker != null) {
                            tracker.setCustomVar(6, "ServiceResponse", "" + o);
                            tracker.trackPageView("mediolanum trace action:" + action);
                        }

                        // Only reached when trace returned without throwing; the "ok" preference
                        // marks this action as delivered.
                        Utility.saveUserPreference(act, "TRACE_" + action, "ok");
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (tracker != null) {
                            tracker.setCustomVar(6, "ServiceResponse", e.toString());
                            tracker.trackPageView("mediolanum trace action:" + action);
                        }
                    }
                }
            }).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Per-screen Analytics tracker. onCreate sets it only when the current event has a non-blank
     * analytics id, and onDestroy stops it and sets it to null; every use checks for null.
     */
    private GoogleAnalyticsTracker tracker;

    /**
     * Builds the click handler for function buttons; each clicked view must carry its Funzione as
     * the tag. The handler picks an intent from the function's object types and hands it to
     * avviaActivity together with a statistics record.
     */
    public View.OnClickListener getFunzioniClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Funzione f = (Funzione) v.getTag();

                // A fixed event and function pair bypasses normal routing. The flash screen of
                // another package opens only when the groups string lacks GRUPPO_0_ID (a plain
                // substring test) and the camera has a flash. The handler returns here in every
                // case, even when nothing is opened.
                if (ApplicationData.ID_EVENTO() == 222l && f.getId() == 1459l) {
                    String groups = ApplicationData.GROUPS();
                    if (groups != null && groups.contains("" + ConfigConstants.GRUPPO_0_ID) == false) {
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            sendMediolanumTrace("onbutton", DeaActivity.this, tracker);
                            try {
                                // Loaded by class name at run time; a missing class or a failed
                                // start is silently ignored.
                                Class<?> clazz = Class.forName("com.raltalix.mediolanum.activities.FlashActivity");
                                Intent intent = new Intent(DeaActivity.this, clazz);
                                DeaActivity.this.startActivity(intent);
                            } catch (Exception e) {

                            }

                        }
                    }

                    return;
                }

                Intent i = null;

                Statistica stat = null;

                // With no object types, a toast says the button is empty, except for the fixed
                // event where the toast is suppressed; i stays null, so avviaActivity does
                // nothing.
                if (f.getTipiOggetto().size() == 0) {
                    if (ApplicationData.ID_EVENTO() != 222l) {
                        Utility.showToast(DeaActivity.this, DeaActivity.this.getString(R.string.no_feature_in_button));
                    }
                } else if (f.getTipiOggetto().size() == 1) {
                    // With one object type, routing is delegated to createIntentForTO, which may
                    // also act directly (event switch, check-in sessions, QR reader) and return
                    // null.
                    TipoOggetto to = f.getTipiOggetto().get(0);
                    i = createIntentForTO(tracker, DeaActivity.this, to);

                    // The statistic id comes from the first object's "Id". With no objects or a
                    // non-Long value it stays 0, so an empty object list records FUNZIONE with id
                    // 0.
                    Long idPerStat = 0l;
                    try {
                        idPerStat = (Long) to.getOggetti().get(0).get("Id");
                    } catch (Exception e) {

                    }
                    stat = new Statistica(DeaActivity.this, idPerStat, StatsManager.StatsType.FUNZIONE, 0l, StatsManager.StatsType.HOME);
                } else {
                    // Several object types open the intermediate list filtered by this function's
                    // id, and the statistic records the function id instead of an object id.
                    i = new Intent(DeaActivity.this, TipoOggettoListaActivity.class);
                    i.putExtra("IdFunzione", f.getId());
                    stat = new Statistica(DeaActivity.this, f.getId(), StatsManager.StatsType.FUNZIONE, 0l, StatsManager.StatsType.HOME);
                }

                // Passed on only in the single-type case so avviaActivity can apply that type's
                // login requirement; the multi-type list screen is not login-gated here.
                TipoOggetto too = null;
                if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
                    too = f.getTipiOggetto().get(0);
                }

                avviaActivity(DeaActivity.this, stat, too, i);
            }
        };
    }

    /**
     * Launches the intent prepared by the click handler. A null intent means the action was
     * already handled or refused, so no statistic is recorded either. The statistic is queued
     * before the login check, so a diverted launch still counts. When the object type needs login
     * and ApplicationData.USER_FULL() is null, SigninActivity opens instead, with the target class
     * name under "clazz" and the original extras copied.
     */
    public static void avviaActivity(DeaActivity act, Statistica stat, TipoOggetto to, Intent i) {
        if (i != null) {
            //track stats
            if (stat != null) {
                StatsManager.getInstance().addStats(stat);
            }

            if (to != null) {
                if (to.isRichiediLogin() && ApplicationData.USER_FULL() == null) {

                    try {
                        Intent intent = new Intent(act, SigninActivity.class);

                        intent.putExtra("clazz", i.getComponent().getClassName());
                        Bundle b = i.getExtras();
                        if (b != null) {
                            Object value;
                            // Only String, Long, Integer and Double extras are copied; values of
                            // other types, such as the boolean header flag, are not carried to the
                            // sign-in screen.
                            for (String key : b.keySet()) {
                                value = b.get(key);

                                if (value instanceof String) {
                                    intent.putExtra(key, b.getString(key));
                                } else if (value instanceof Long) {
                                    intent.putExtra(key, b.getLong(key));
                                } else if (value instanceof Integer) {
                                    intent.putExtra(key, b.getInt(key));
                                } else if (value instanceof Double) {
                                    intent.putExtra(key, b.getDouble(key));
                                }
                            }
                        }

                        act.startActivity(intent);
                    } catch (Exception e) {

                    }
                } else {

                    // act.startActivity goes through the overridden startActivity below, which may
                    // remap the component class.
                    try {
                        act.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {

                    act.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps one object type to the intent of its screen, or returns null when there is nothing to
     * open or the action was performed directly. Checks run in a fixed order. Tag and label checks
     * for beacon check-in, profile, QR, user list and flash come before the base-type checks, and
     * the generic one-object and list fallbacks come last, so a matching tag wins over the base
     * type.
     */
    public static Intent createIntentForTO(GoogleAnalyticsTracker tracker, DeaActivity act, TipoOggetto to) {
        Intent i = null;

        // Without a loaded event nothing is tracked and null is returned, since the tracking below
        // reads the event id.
        if (ApplicationData.getEvento() == null) {
            return i;
        }
        if (tracker != null) {
            //if Analytics is on, track to a virtual page position=tipo oggetto
            String track = "android_" + ApplicationData.getEvento().getId() + "_" + to.getNomeTipoOggetto();
            tracker.setCustomVar(1, "UDID", Utility.getDeviceId(act), 1);
            tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
            tracker.setCustomVar(3, "App Version", Utility.getAppVersion(act), 1);
            tracker.setCustomVar(4, "Event ID", "" + ApplicationData.getEvento().getId(), 3);
            tracker.trackPageView(track);
        }

        // Beacon check-in is recognised by its tag, by two exact labels, or by a label containing
        // "beacon" together with any of "checkin", "check-in" or "check_in". For example, the
        // label "Checkin Beacon Sala" matches.
        if ("CHECKIN_BEACON".equalsIgnoreCase(to.getTag())
                || "Check-In".equalsIgnoreCase(to.getLabelTipoOggetto())
                || "Check-In Beacon".equalsIgnoreCase(to.getLabelTipoOggetto())
                || (to.getLabelTipoOggetto() != null
                && to.getLabelTipoOggetto().toLowerCase().contains("checkin") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))
                || (to.getLabelTipoOggetto() != null
                && to.getLabelTipoOggetto().toLowerCase().contains("check-in") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))
                || (to.getLabelTipoOggetto() != null
                && to.getLabelTipoOggetto().toLowerCase().contains("check_in") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The session list opens only with Bluetooth on and BLE supported; otherwise an alert
            // is shown and null is returned, so the caller opens nothing.
            if (adapter != null && adapter.isEnabled() && act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                i = new Intent(act, BeaconSessionListActivity.class);
            } else {
                new AlertDialog.Builder(act)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.beacon_nobluethoot)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else if ("USER_PROFILE".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, ProfileActivity.class);

            // For one fixed event id the profile screen is told to hide its logout button.
            if (ApplicationData.ID_EVENTO() == 361) {
                i.putExtra("HIDE_LOGOUT_BUTTON", true);
            }
        } else if ("USER_QRCODE".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, MyQrActivity.class);
        } else if ("USER_LIST".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, PartecipantsActivity.class);
            i.putExtra("showPartecipantsOnly", true);
        } else if ("Flickr".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            i = new Intent(act, FlickrActivity.class);
            // The Flickr screen gets the first object's "Id", cast to Long.
            Long id = (Long) to.getOggetti().get(0).get("Id");
            i.putExtra("id", id);
        } else if ("Twitter".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // Twitter has no dedicated screen: no intent
        } else if ("Lista".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
                || "List".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
                || "GRUPPO".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
                || "GROUP".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

            List<Map<String, Object>> oggetti = to.getOggetti();

            // With several objects, their "idList" values are joined with commas and nulls are
            // skipped. For example, "5", null, "7" gives "5,7", because a comma is added only when
            // ids is already non-empty. IdFunzione 0 marks a list not tied to a function.
            if (oggetti.size() > 1) {
                String ids = "";
                for (Map<String, Object> o : oggetti) {
                    ids += o.get("idList") == null ? "" : (ids.isEmpty() ? "" : ",") + o.get("idList");
                }
                i = new Intent(act, TipoOggettoListaActivity.class);
                i.putExtra("IdFunzione", 0l);
                i.putExtra("idList", ids);
                i.putExtra("titolo", to.getNomeTipoOggetto());
            } else {

                // A single object passes its own "idList" string unchanged, and no IdFunzione
                // extra is set.
                String ids = (String) oggetti.get(0).get("idList");
                i = new Intent(act, TipoOggettoListaActivity.class);
                i.putExtra("idList", ids);
                i.putExtra("titolo", to.getNomeTipoOggetto());
            }

        } else if ("FLASH_LIGHT".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, FlashActivity.class);
            i.putExtra("IdTipoOggetto", to.getId());
        } else if ("Agenda".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // The agenda screen gets the type id and title. The intent is dropped with a toast
            // when ApplicationData.findAgenda returns null or an empty list for that type.
            i = new Intent(act, AgendaActivity.class);
            i.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
            i.putExtra("titolo", to.getNomeTipoOggetto());

            List<Appuntamento> apps = ApplicationData.findAgenda(to.getIdTipoOggetto());
            if (apps == null || apps.size() == 0) {
                i = null;
                Utility.showToast(act, act.getString(R.string.no_feature_in_button));
            }
        } else if ("Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

            // Repository opens MediaActivity at its root, with parent id 0.
            i = new Intent(act, MediaActivity.class);
            i.putExtra(MediaActivity.TITOLO, to.getNomeTipoOggetto());
            i.putExtra(MediaActivity.ID_PARENT, 0l);


        } else if ("Cambio Evento".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
                || "Switch Event".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // These three base types act at once on the calling screen and leave i null, so
            // avviaActivity starts nothing afterwards.
            act.cambioEvento(to.getOggetti().get(0));
        } else if ("Check-In session".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            act.sessioniCheckin();
        } else if ("QR Code Reader".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            act.qrCodeReader(to);
        } else if (to.getTipoBaseTipoOggetto().equalsIgnoreCase("SOCIAL") && to.getOggetti().size() == 0) {
            i = new Intent(act, HtmlActivity.class);

            String titolo = "";
            if (to.getLabelTipoOggetto() != null) {
                titolo = to.getLabelTipoOggetto();
            }

            Map<String, Object> obj = java.util.Collections.emptyMap(); // no object: the defaults
            String v;
            for (String k : obj.keySet()) {
                v = "" + obj.get(k + "@@titolo");
                if ("true".equalsIgnoreCase(v)) {
                    titolo = "" + obj.get(k);
                    break;
                }
            }
            i.putExtra("titolo", titolo);
            String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
            i.putExtra("TOOLBAR_POSITION", param);
            param = Utility.getBackButtonVisibleFromObjKeySet(obj);
            i.putExtra(PARAM_BACK_BUTTON_VISIBLE, param);

            String link = ApplicationData.BASE_URL + "social/wall.aspx";
            i.putExtra("url", link);
        } else if (to.getTipoBaseTipoOggetto().equalsIgnoreCase("SOCIAL") && to.getOggetti().size() == 1) {
            i = new Intent(act, HtmlActivity.class);

            String titolo = "";
            if (to.getLabelTipoOggetto() != null) {
                titolo = to.getLabelTipoOggetto();
            }

            // A key is the title when its companion "key@@titolo" value reads "true" as text. For
            // example, {"Nome": "Wall", "Nome@@titolo": true} sets the title to "Wall". The first
            // match wins; otherwise the type label stays.
            Map<String, Object> obj = to.getOggetti().get(0);
            String v;
            for (String k : obj.keySet()) {
                v = "" + obj.get(k + "@@titolo");
                if ("true".equalsIgnoreCase(v)) {
                    titolo = "" + obj.get(k);
                    break;
                }
            }
            i.putExtra("titolo", titolo);
            String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
            i.putExtra("TOOLBAR_POSITION", param);
            param = Utility.getBackButtonVisibleFromObjKeySet(obj);
            i.putExtra(PARAM_BACK_BUTTON_VISIBLE, param);

            // The link is read from "Url", then from "url". A link not starting with "http" is
            // treated as relative, so "social/x.aspx" becomes ApplicationData.BASE_URL +
            // "social/x.aspx".
            String link = (String) to.getOggetti().get(0).get("Url");
            if (link == null) {
                link = (String) to.getOggetti().get(0).get("url");
            }
            if (link.startsWith("http") == false) {
                link = ApplicationData.BASE_URL + link;
            }
            i.putExtra("url", link);
        } else if (to.getOggetti().size() == 1) {

            // In generic single-object routing, an "idList" key takes precedence over the base
            // type and opens a filtered list.
            if (to.getOggetti().get(0).containsKey("idList")) {
                String ids = (String) to.getOggetti().get(0).get("idList");
                i = new Intent(act, TipoOggettoListaActivity.class);
                i.putExtra("idList", ids);
                i.putExtra("titolo", to.getNomeTipoOggetto());
            } else if ("Modulo web".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
                    || "Web module".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

                String url = (String) to.getOggetti().get(0).get("Url");

                // Two exact web-module URLs, compared ignoring case, open dedicated overlay
                // screens instead of the web view.
                if ("https://m.events-app.example/361/MostraLaTuaImpronta".equalsIgnoreCase(url)) {
                    i = new Intent(act, OverlayAlleanzaActivity.class);
                } else if ("https://m.events-app.example/274/FotoSupereroe".equalsIgnoreCase(url)) {
                    i = new Intent(act, OverlaySupereroeActivity.class);
                } else {

                    i = new Intent(act, HtmlActivity.class);


                    String titolo = "";
                    if (to.getLabelTipoOggetto() != null) {
                        titolo = to.getLabelTipoOggetto();
                    }

                    Map<String, Object> obj = to.getOggetti().get(0);
                    String v;
                    for (String k : obj.keySet()) {
                        v = "" + obj.get(k + "@@titolo");
                        if ("true".equalsIgnoreCase(v)) {
                            titolo = "" + obj.get(k);
                            break;
                        }
                    }
                    i.putExtra("titolo", titolo);
                    String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
                    i.putExtra("TOOLBAR_POSITION", param);
                    param = Utility.getBackButtonVisibleFromObjKeySet(obj);
                    i.putExtra(PARAM_BACK_BUTTON_VISIBLE, param);


                    // The archive comes from "Archivio Web", or from a URL ending in "zip". When
                    // the object has neither field, every value starting with "http" is scanned:
                    // zip values become the archive and the others become the URL, with a later
                    // key overwriting an earlier one.
                    String zip = (String) to.getOggetti().get(0).get("Archivio Web");

                    if (url != null && url.toLowerCase().endsWith("zip")) {
                        zip = url;
                    }

                    if (zip == null && url == null) {
                        for (String key : to.getOggetti().get(0).keySet()) {
                            String val = "" + to.getOggetti().get(0).get(key);
                            if (val.toLowerCase().startsWith("http")) {
                                if (val.toLowerCase().endsWith("zip")) {
                                    zip = val;
                                } else {
                                    url = val;
                                }
                            }
                        }
                    }

                    if (zip != null) {
                        String path = IoUtils.getWebArchivePath((Long) to.getOggetti().get(0).get("Id"));
                        i.putExtra("url", "file://" + path);
                    } else {
                        // With no archive and no URL there is nothing to show; returning here also
                        // skips the header flag below.
                        if (url == null) {
                            return null;
                        }

                        if (url.startsWith("fb://")) {
                            try {
                                // check if facebook is installed
                                act.getPackageManager().getPackageInfo(
                                        "com.facebook.katana", 0);
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            } catch (Exception e) {
                            }
                        } else if (url.startsWith("twitter://")) {
                            try {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            } catch (Exception e) {
                            }
                        } else if (url.contains("whatsapp")) {


                            // WhatsApp URLs are replaced by a plain-text ACTION_SEND aimed at the
                            // WhatsApp package, so the title and toolbar extras set above are not
                            // carried.
                            i = new Intent();
                            i.setAction(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_TEXT, "??");
                            i.setType("text/plain");


                            i.setPackage("com.whatsapp");
                        } else {
                            i.putExtra("url", url);
                        }
                    }
                }
            } else if ("Link Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

                // The media path is "Link Cartella", falling back to "Folder Link" when the first
                // is absent or null.
                i = new Intent(act, MediaActivity.class);
                i.putExtra("_MEDIA_PATH_", to.getOggetti().get(0).get("Link Cartella") == null ? (String) to.getOggetti().get(0).get("Folder Link") : (String) to.getOggetti().get(0).get("Link Cartella"));
            } else {
                //lanciare dettaglio oggetto
                Map<String, Object> oggetto = to.getOggetti().get(0);

                // keys collects the object's content fields. A field counts when it has no "@@",
                // is not nome, id or IdTipoOggetto, is not flagged as title, and has a non-blank
                // value. The page title comes from any key whose "@@titolo" entry is Boolean true;
                // with several, the last in map order wins.
                List<String> keys = new ArrayList<>();

                String titoloPagina = "";
                for (String key : oggetto.keySet()) {

                    Boolean titolo = (Boolean) oggetto.get(key + "@@titolo");

                    if (key.contains("@@") == false && key.equalsIgnoreCase("nome") == false && key.equalsIgnoreCase("id") == false && key.equalsIgnoreCase("IdTipoOggetto") == false && (titolo == null || titolo == false)) {
                        Object value = oggetto.get(key);
                        if (value != null && value.toString().trim().length() > 0) {
                            keys.add(key);
                        }
                    }

                    if (titolo != null && titolo == true) {

                        titoloPagina = "" + oggetto.get(key);
                    }
                }

                // Exactly one content field opens that content directly. For example, {Id: 7,
                // Nome: "X", Documento: "a.pdf"} leaves keys = [Documento], so PdfViewerActivity
                // gets pdf "a.pdf" and id 7. Zero or several fields open the object detail screen.
                boolean aperturaDiretta = false;
                if (keys.size() == 1) {
                    aperturaDiretta = true;
                }

                if (aperturaDiretta) {
                    String value = oggetto.get(keys.get(0)).toString();
                    // The ending is tested before the prefix, so an http link ending in "pdf" goes
                    // to the PDF viewer, not the web view.
                    if (value.toLowerCase().endsWith("pdf")) {

                        i = new Intent(act, PdfViewerActivity.class);
                        i.putExtra("pdf", value);
                        i.putExtra("id", (Long) oggetto.get("Id"));
                        i.putExtra("titolo", titoloPagina);
                    } else if (value.startsWith("http")) {
                        i = new Intent(act, HtmlActivity.class);
                        i.putExtra("titolo", titoloPagina);
                        String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
                        i.putExtra("TOOLBAR_POSITION", param);
                        param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
                        i.putExtra(PARAM_BACK_BUTTON_VISIBLE, param);
                        i.putExtra("url", value);
                    } else {

                        i = new Intent(act, OggettoActivity.class);
                        i.putExtra("IdOggetto", (Long) to.getOggetti().get(0).get("Id"));
                    }
                } else {
                    i = new Intent(act, OggettoActivity.class);
                    i.putExtra("IdOggetto", (Long) to.getOggetti().get(0).get("Id"));
                }
            }
        } else {
            // Zero or several objects with no earlier match open the object list for the type id.
            i = new Intent(act, OggettoListaActivity.class);
            i.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
        }

        // Every non-null intent carries the header flag, which hideHeaderImage reads in the
        // started screen.
        if (i != null && to != null) {
            i.putExtra(PARAM_NAME_MOSTRA_HEADER, to.isMostraHeader());
        }
        return i;
    }

    /**
     * Rebuilds the action bar and header from the current event data; runs when the UPDATE_UI
     * local broadcast arrives.
     */
    protected void updateUI() {
        buildActionBar();
        buildHeader();
    }

    /**
     * Sets up tracking, then either restarts from the launcher when application data is missing,
     * or records the application context, starts beacon monitoring and registers the local
     * receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ApplicationData.getEvento() != null) {
            String analytics = ApplicationData.getEvento().getGoogleAnalitics();

            // The tracker starts only when the event has a non-blank analytics id; otherwise it
            // stays null and all tracking calls are skipped.
            if (analytics != null && analytics.trim().length() > 0) {
                tracker = GoogleAnalyticsTracker.getInstance();
                tracker.startNewSession(analytics, 20, this);
            }
        } else {
            tracker = null;
        }

        // Every screen except sign-in, login and event choice needs the application and the
        // function list loaded. Without them the app restarts from its launcher intent, which
        // clears the task and is marked no-history.
        if (!(this instanceof SigninActivity) &&
                !(this instanceof LoginActivity) &&
                !(this instanceof SceltaEventoActivity) &&
                (ApplicationData.APPLICATION == null || ApplicationData.getFunzioni() == null)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else {
            mDrawerManager = null;
            // Static fields shared by all screens; onStart sets them again.
            ApplicationData.FILES_DIR = getCacheDir().toString();
            ApplicationData.APPLICATION = getApplication();

            // monitorBeacon runs for every screen. The check-in BeaconsManager below runs only for
            // the home, beacon login status and beacon session list screens, and only when beacons
            // are enabled.
            monitorBeacon();

            if (ApplicationData.BEACON() && (this instanceof HomeActivity
                    || this instanceof BeaconLoginStatusActivity
                    || this instanceof BeaconSessionListActivity)) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Permissions are requested only when both location permissions are
                        // missing; either one granted counts as enough. A request defers setup to
                        // onRequestPermissionsResult with PERMISSION_BLE_REQUEST_CODE.
                        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_BLE_REQUEST_CODE);
                        } else {
                            // The receiver is registered together with the manager, so onDestroy
                            // can use a non-null mBeaconsManager to know it must unregister.
                            LocalBroadcastManager.getInstance(this).registerReceiver(mBeaconReceiver, new IntentFilter("BEACONS"));

                            mBeaconsManager = new BeaconsManager(this, ApplicationData.getSessioniAttiveCheckinBeacon());
                            mBeaconsManager.onCreate();
                        }
                    } else {
                        LocalBroadcastManager.getInstance(this).registerReceiver(mBeaconReceiver, new IntentFilter("BEACONS"));

                        mBeaconsManager = new BeaconsManager(this, ApplicationData.getSessioniAttiveCheckinBeacon());
                        mBeaconsManager.onCreate();
                    }
                }
            }

            // onDestroy removes these five receivers; the two "opened" receivers also check me, so
            // only the screen in front reacts.
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateUIReceiver, new IntentFilter("com.digivents.action.UPDATE_UI"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mChatReceived, new IntentFilter("com.digivents.action.CHAT_MESSAGE_RECEIVED"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceived, new IntentFilter("com.digivents.action.PUSH_MESSAGE_RECEIVED"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mChatOpened, new IntentFilter("com.digivents.action.CHAT_MESSAGE_OPENED"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageOpened, new IntentFilter("com.digivents.action.PUSH_MESSAGE_OPENED"));
        }
    }

    /**
     * Non-null only when check-in beacon scanning was set up in onCreate or after the permission
     * grant; onResume and onDestroy forward to it when present.
     */
    protected BeaconsManager mBeaconsManager;

    /**
     * Subclasses must use this overload for the shared chrome to appear. After inflating, a root
     * view with id relativeLayoutMain that is a DrawerLayout gets the navigation drawer; then the
     * action bar, header and background are built.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        View v = findViewById(R.id.relativeLayoutMain);
        mDrawerManager = new NavigationDrawerManager(this);

        if (v != null && v instanceof DrawerLayout) {
            mDrawerManager.build((DrawerLayout) v);
        }
        buildActionBar();
        buildHeader();
        fillBackground();
    }

    /**
     * Reads the event's top bar colours, so it needs a loaded event with non-null colour strings.
     * An empty string falls back to the default colour resources; any other value goes to
     * Color.parseColor, for example "#336699".
     */
    private void buildActionBar() {
        RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.actionbar);

        if (actionBar != null) {
            if (!hideActionBar()) {

                TextAwesome backButton = (TextAwesome) actionBar.findViewById(R.id.back_button);
                // Kept in a field because updateBadgeCount anchors the badge on this button.
                mMenuButton = (TextAwesome) actionBar.findViewById(R.id.menu_button);
                TextView appTitle = (TextView) actionBar.findViewById(R.id.app_title);
                TextAwesome buttonExtra = (TextAwesome) actionBar.findViewById(R.id.button_extra);

                String hexColor = ApplicationData.getEvento().getTopBar();
                int decColor;
                if (!hexColor.isEmpty()) {
                    decColor = Color.parseColor(hexColor);
                } else {
                    decColor = ContextCompat.getColor(this, R.color.background_default_color);
                }
                actionBar.setBackgroundColor(decColor);

                hexColor = ApplicationData.getEvento().getTopBarIconColor();
                if (!hexColor.isEmpty()) {
                    decColor = Color.parseColor(hexColor);
                } else {
                    decColor = ContextCompat.getColor(this, R.color.foreground_default_color);
                }

                backButton.setTextColor(decColor);
                mMenuButton.setTextColor(decColor);
                appTitle.setTextColor(decColor);
                buttonExtra.setTextColor(decColor);

                // The back button follows the intent extra; the extra button appears only when a
                // subclass overrides showShareButton.
                if (!showBackButton()) {
                    backButton.setVisibility(View.GONE);
                }

                if (!showShareButton()) {
                    buttonExtra.setVisibility(View.GONE);
                }

                if (ConfigConstants.APP_TOPBAR_TITLE != null && !ConfigConstants.APP_TOPBAR_TITLE.trim().isEmpty()) {
                    appTitle.setText(ConfigConstants.APP_TOPBAR_TITLE);
                }

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                mMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerManager.show();
                    }
                });

                buttonExtra.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The extra button's click goes to buildPopupMenu, which does nothing
                        // unless a subclass overrides it.
                        buildPopupMenu(v);
                    }
                });
            } else {
                actionBar.setVisibility(View.GONE);
            }
        }
    }

    protected void buildPopupMenu(View view) {

    }

    /**
     * Loads the background image off the main thread and applies it to the window in
     * onPostExecute; a failed load passes null to setBackgroundDrawable.
     */
    private void fillBackground() {
        String backgroundUrl = getEventBackgroundUrl();

        if (backgroundUrl != null && !backgroundUrl.isEmpty()) {
            new AsyncTask<String, Drawable, Drawable>() {
                @Override
                protected Drawable doInBackground(String... params) {
                    Drawable drawable = null;
                    try {
                        drawable = Utility.createDrawable(params[0], 2);
                    } catch (Exception e) {

                    }
                    return drawable;
                }

                @Override
                protected void onPostExecute(Drawable drawable) {
                    try {
                        getWindow().setBackgroundDrawable(drawable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute(backgroundUrl);
        }
    }

    /**
     * Fills the header image and header text views when the layout has them; each is hidden when
     * its hide method says so or its source is empty.
     */
    private void buildHeader() {
        final ImageView headerImage = (ImageView) findViewById(R.id.header_image);
        TextView headerText = (TextView) findViewById(R.id.header_text);

        if (headerImage != null) {
            String headerImageUrl = getHeaderImageUrl();
            if (!hideHeaderImage() && !headerImageUrl.isEmpty()) {
                ImageLoader.getInstance().displayImage(headerImageUrl, headerImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            headerImage.setImageBitmap(loadedImage);

                            // The image is sized to the full display width with its aspect ratio
                            // kept: an 800×200 bitmap on a 1080-pixel-wide display gets height 200
                            // × 1080 / 800 = 270.
                            double w = Utility.getDisplaySize(DeaActivity.this).x;

                            headerImage.getLayoutParams().width = (int) w;
                            if (loadedImage != null) {
                                headerImage.getLayoutParams().height = (int) (loadedImage.getHeight() * w / loadedImage.getWidth());
                            }
                        } else {
                            // A completed load without a bitmap hides the view; failed or
                            // cancelled loads leave it as it was.
                            headerImage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } else {
                headerImage.setVisibility(View.GONE);
            }
        }

        if (headerText != null) {
            String text = getHeaderText();

            // The header text shows only if a subclass overrides both hideHeaderText and
            // getHeaderText, since the defaults return true and "". Its background is a shade of
            // the top bar colour.
            if (!hideHeaderText() && !text.isEmpty()) {
                String hexColor = ApplicationData.getEvento().getTopBar();
                int decColor;
                if (!hexColor.isEmpty()) {
                    decColor = Color.parseColor(hexColor);
                } else {
                    decColor = ContextCompat.getColor(this, R.color.background_default_color);
                }

                int r = Color.red(decColor);
                int g = Color.green(decColor);
                int b = Color.blue(decColor);

                // Pure white is darkened by dividing each channel by 1.05, so 255 becomes 243. Any
                // other colour is brightened by 10%, so #336699 (51, 102, 153) becomes (56, 112,
                // 168).
                if (decColor == Color.WHITE) {
                    r = Math.round(r / 1.05f);
                    g = Math.round(g / 1.05f);
                    b = Math.round(b / 1.05f);
                    decColor = Color.rgb(r, g, b);
                } else {
                    r = Math.round(r * 1.1f);
                    g = Math.round(g * 1.1f);
                    b = Math.round(b * 1.1f);
                    decColor = Color.rgb(r, g, b);
                }

                headerText.setBackgroundColor(decColor);

                hexColor = ApplicationData.getEvento().getTopBarIconColor();
                if (!hexColor.isEmpty()) {
                    decColor = Color.parseColor(hexColor);
                } else {
                    decColor = ContextCompat.getColor(this, R.color.foreground_default_color);
                }

                Utility.setTextViewColor(headerText, decColor);
                Utility.setTextViewTypeface(headerText);
                headerText.setText(text);
                headerText.setVisibility(View.VISIBLE);
            } else {
                headerText.setVisibility(View.GONE);
            }
        }
    }

    public void onHeaderFinished() {
    }

    /**
     * Without the extra the action bar shows; with it, the bar is hidden when the value is false.
     */
    protected boolean hideActionBar() {
        Intent i = getIntent();
        if (i.hasExtra(PARAM_NAME_MOSTRA_ACTIONBAR)) {
            return !i.getBooleanExtra(PARAM_NAME_MOSTRA_ACTIONBAR, false);
        } else {
            return false;
        }
    }

    /**
     * Same rule for the header image, driven by the extra that createIntentForTO sets from the
     * object type.
     */
    public boolean hideHeaderImage() {
        Intent i = getIntent();

        if (i.hasExtra(PARAM_NAME_MOSTRA_HEADER)) {
            return !i.getBooleanExtra(PARAM_NAME_MOSTRA_HEADER, false);
        } else {
            return false;
        }
    }

    /**
     * The default hides the header text; subclasses override this to show it.
     */
    public boolean hideHeaderText() {
        return true;
    }

    /**
     * An extra value other than "S" hides the button; a missing extra shows it.
     */
    protected boolean showBackButton() {
        boolean isShowBackButton = true;
        Intent i = getIntent();
        if (i.hasExtra(PARAM_BACK_BUTTON_VISIBLE)) {
            isShowBackButton = (i.getStringExtra(PARAM_BACK_BUTTON_VISIBLE).equalsIgnoreCase("S"));
        }

        return isShowBackButton;
    }

    protected boolean showShareButton() {
        return false;
    }

    /**
     * Returns "" when no event is loaded, which fillBackground treats as no background.
     */
    protected String getEventBackgroundUrl() {
        return ApplicationData.getEvento() != null ? ApplicationData.getEvento().getSfondoInterne() : "";
    }

    /**
     * Prefers the event's header2 image and falls back to its internal header when header2 is null
     * or blank; returns "" when no event is loaded.
     */
    public String getHeaderImageUrl() {
        String header2 = "";
        if (ApplicationData.getEvento() != null) {

            header2 = ApplicationData.getEvento().getHeader2();

            if (header2 == null || header2.trim().isEmpty()) {
                header2 = ApplicationData.getEvento().getHeaderInterne();
            }
        }

        return header2;
    }

    public String getHeaderText() {
        return "";
    }

    /**
     * Starts BeaconService only when the event defines beacons, Bluetooth is on and BLE is
     * supported. On Android M and above it first needs a location permission; if none is held it
     * requests them and waits for onRequestPermissionsResult.
     */
    protected void monitorBeacon() {
        if (ApplicationData.getBeacons() == null || ApplicationData.getBeacons().size() == 0) {
            return;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_BEACON_MONITOR_REQUEST_CODE);
                } else {
                    BeaconService.getInstance().start(this);
                }
            } else {
                BeaconService.getInstance().start(this);
            }
        } else if (ApplicationData.SHOW_ALERT_MONITOR_BEACON) {
            // Without usable Bluetooth an alert is shown while the shared flag is true, and
            // clearing it keeps the following screens quiet.
            Utility.showAlert(this, R.string.beacon_nobluethoot);
            ApplicationData.SHOW_ALERT_MONITOR_BEACON = false;
        }
    }

    /**
     * Distinct request codes let onRequestPermissionsResult tell the check-in scanner request from
     * the monitoring request; both ask for the same permissions.
     */
    private final int PERMISSION_BLE_REQUEST_CODE = 10001;
    private final int PERMISSION_BEACON_MONITOR_REQUEST_CODE = 10002;

    /**
     * A grant resumes the step that was waiting: the check-in scanner setup mirrors the one in
     * onCreate, and the monitoring request starts BeaconService.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean perm;
        if (requestCode == PERMISSION_BLE_REQUEST_CODE) {
            perm = isPermissionGranted(grantResults);
            if (perm) {
                LocalBroadcastManager.getInstance(this).registerReceiver(mBeaconReceiver, new IntentFilter("BEACONS"));
                mBeaconsManager = new BeaconsManager(this, ApplicationData.getSessioniAttiveCheckinBeacon());
                mBeaconsManager.onCreate();
            }
        }
        if (requestCode == PERMISSION_BEACON_MONITOR_REQUEST_CODE) {
            perm = isPermissionGranted(grantResults);
            if (perm) {
                BeaconService.getInstance().start(this);
            }
        }
    }

    /**
     * True only if every entry is PERMISSION_GRANTED; once false it stays false. An empty array
     * yields true.
     */
    private boolean isPermissionGranted(int[] grantResults) {
        boolean perm = true;
        for (int gr : grantResults) {
            if (perm && gr == PackageManager.PERMISSION_GRANTED) {
                perm = true;
            } else {
                perm = false;
            }
        }
        return perm;
    }


    /**
     * Keeps the latest beacon list for subclasses; it is registered only alongside BeaconsManager
     * and removed in onDestroy under the same condition.
     */
    private BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<DeaBeacon> beacons = intent.getParcelableArrayListExtra("beacons");

            System.out.println("Dea: " + beacons);
            DeaActivity.this.mBeacons = beacons;
        }
    };

    /**
     * Created on the first positive count and reused afterwards.
     */
    private BadgeView mBadgeView;
    private TextAwesome mMenuButton;

    /**
     * Asks the push library for the pending message count when the library is initialised. A
     * positive count is shown on a badge anchored to the menu button, and zero hides an existing
     * badge. The drawer is refreshed either way so its entries reflect the new count.
     */
    private void updateBadgeCount() {
        if (PushManager.libraryInitialized()) {
            PushManager.getPushProvider().getAbsoluteMessagesPendingCountAsync(new AsyncCallback<Integer>() {
                @Override
                public void done(Integer result) {
                    if (result > 0) {
                        if (mBadgeView == null) {
                            // mMenuButton is set by buildActionBar, so the badge anchor depends on
                            // the action bar having been built.
                            mBadgeView = new BadgeView(DeaActivity.this, mMenuButton);
                            mBadgeView.setTextColor(Color.WHITE);
                        }
                        mBadgeView.setText("" + result);
                        mBadgeView.show(true);
                        mBadgeView.setVisibility(View.VISIBLE);
                    } else {
                        if (mBadgeView != null) {
                            mBadgeView.setVisibility(View.GONE);
                        }
                    }
                    if (mDrawerManager != null) {
                        mDrawerManager.refresh();
                    }
                }
            });
        }
    }

    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    /**
     * Chat and push arrivals both only refresh the badge, through the overridable
     * onPushMessageReceived.
     */
    private BroadcastReceiver mChatReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageReceived(context, intent);
        }
    };

    private BroadcastReceiver mMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageReceived(context, intent);
        }
    };

    private BroadcastReceiver mChatOpened = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (me == DeaActivity.this) { // every screen alive hears it: only the one in front acts
                onPushMessageOpened(context, intent);
            }
        }
    };

    private BroadcastReceiver mMessageOpened = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (me == DeaActivity.this) { // every screen alive hears it: only the one in front acts
                onPushMessageOpened(context, intent);
            }
        }
    };

    /**
     * Subclasses may override this to react to new messages; the default only updates the badge.
     */
    protected void onPushMessageReceived(Context context, Intent intent) {
        updateBadgeCount();
    }

    /**
     * A chat notification opens the chat with the sender's "idUser", or 0 when missing. A push
     * notification first fetches the message by "messageId": success opens it with subject and
     * formatted body, and an error opens the message list. Nothing happens if the push library is
     * not initialised. NEW_TASK is added because the given context need not be an activity.
     */
    protected void onPushMessageOpened(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_OPENED")) {
            Intent i = new Intent(context, ChatActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.putExtra("idUser", intent.getLongExtra("idUser", 0));
            context.startActivity(i);
        } else if (intent.getAction().equalsIgnoreCase("com.digivents.action.PUSH_MESSAGE_OPENED")) {
            final Context contextFinal = context;
            long messageId = intent.getLongExtra("messageId", 0);
            if (PushManager.libraryInitialized()) {
                PushManager.getPushProvider().getPushMessageAsync(messageId, new AsyncCallback<PushMessage>() {
                    @Override
                    public void done(PushMessage pushMessage) {
                        String text = MessaggioActivity.readAndFormatMessage(contextFinal, pushMessage);

                        Intent i = new Intent(contextFinal, MessaggioActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        i.putExtra("subject", pushMessage.getSubject());
                        i.putExtra("body", text);
                        contextFinal.startActivity(i);
                    }

                    @Override
                    public void error(Exception e) {
                        Intent i = new Intent(contextFinal, MessaggiActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        contextFinal.startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Undoes onCreate: removes all receivers, the beacon receiver only when a BeaconsManager
     * exists, and ends the Analytics session. BeaconsManager.onDestroy is called only where BLE is
     * supported. BeaconService is told to stop on every destroy, whether or not this screen
     * started it.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateUIReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatOpened);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageOpened);

        if (mBeaconsManager != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBeaconReceiver);
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                mBeaconsManager.onDestroy();
            }
        }

        BeaconService.getInstance().stop(this);

        if (tracker != null) {
            tracker.stopSession();
            tracker = null;
        }
        super.onDestroy();
    }

    /**
     * Marks this screen as current and resumes beacon scanning when a manager exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mBeaconsManager != null) {
            mBeaconsManager.onResume();
        }
        me = this;
    }

    /**
     * Marks this screen as current again and restores the shared static context fields. It then
     * flushes queued statistics, only logging any error, refreshes the drawer and updates the
     * badge.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ApplicationData.FILES_DIR = getCacheDir().toString();
        ApplicationData.APPLICATION = getApplication();
        me = this;

        if (ApplicationData.BEACON()) {
        }

        try {
            StatsManager.getInstance().send(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (mDrawerManager != null) {
            mDrawerManager.refresh();
        }
        updateBadgeCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (me == this) { // the next screen may already be in front
            me = null;
        }
    }

    /**
     * Set by screens that use the Facebook SDK; onActivityResult forwards every result to it
     * first.
     */
    private CallbackManager mCallbackManager;

    private void setupBadge() {
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.mCallbackManager = callbackManager;
    }

    /**
     * Looks up a string resource named "_" plus the first three characters of err, so "404 Not
     * found" looks for _404. When no such resource exists, getIdentifier returns 0 and err is
     * returned unchanged. err must be non-null and at least three characters long.
     */
    public static String getStringByErrorMessage(Context ctx, String err) {
        try {
            int tmp = Integer.parseInt(err.substring(0, 3));
        } catch (Exception e) {

        }
        int res = ctx.getResources().getIdentifier("_" + err.substring(0, 3), "string", ctx.getPackageName());
        return res > 0 ? ctx.getString(res) : err;
    }

    /**
     * Request codes for the check-in session picker and the QR scanner; onActivityResult handles
     * their results.
     */
    private static final int SESSIONI_REQUEST_CODE = 101;
    private static final int QRCODE_REQUEST_CODE = 102;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // The chosen session id is stored as "__POSIZIONE__", which qrCodeReader and the check-in
        // call read later.
        if (requestCode == SESSIONI_REQUEST_CODE && resultCode == RESULT_OK) {
            ListItem i = data.getParcelableExtra("data");
            Utility.saveUserPreference(DeaActivity.this, "__POSIZIONE__", i.getId());
        }

        if (requestCode == QRCODE_REQUEST_CODE && resultCode == RESULT_OK) {
            String res = data.getStringExtra("data");
            // A scanned http link is opened with ACTION_VIEW; any other code is sent to the
            // check-in service.
            if (res != null && res.toLowerCase().startsWith("http")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(res));
                startActivity(i);
            } else {
                try {
                    new AsyncTask<String, Void, String>() {

                        private ProgressDialog progress;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The wait dialog is shown before the request and dismissed in
                            // onPostExecute on every path.
                            progress = Utility.showWaitDialog(DeaActivity.this, true);
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            String s = null;
                            try {
                                String url = "https://cms.events-app.example";
                                url += "/api/checkin/checkin.ashx";

                                url += "?m=setMovimentoQrCode";
                                url += "&IdEvento=" + params[0];
                                // Parameters are event id, QR text and saved session id, in that
                                // order. The QR text is URL-encoded, so "A B" becomes "A+B". The
                                // session id is appended as it is and is empty when none was
                                // chosen.
                                url += "&qr=" + URLEncoder.encode(params[1], "UTF-8");


                                byte[] buff = IoUtils.readRemoteFile(url + "&idSessione=" + params[2]);

                                // Any failure leaves s null, which onPostExecute reports as a
                                // failed check-in.
                                s = new String(buff);
                            } catch (Exception e) {
                            }
                            return s;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            progress.dismiss();
                            if (result == null || result.length() == 0) {
                                Utility.showAlert(DeaActivity.this, R.string.no_checkin);
                            } else {
                                // Success is detected by the literal text "status": "ok" with one
                                // space after the colon. Any other reply is parsed as JSON and its
                                // "error" string is shown; an unparsable reply shows the generic
                                // failure.
                                if (result.contains("\"status\": \"ok\"")) {
                                    Utility.showAlert(DeaActivity.this, R.string.checkin_ok);
                                } else {
                                    try {
                                        JSONObject obj = new JSONObject(result);
                                        Utility.showAlert(DeaActivity.this, obj.getString("error"));
                                    } catch (Exception e) {
                                        Utility.showAlert(DeaActivity.this, R.string.no_checkin);
                                    }
                                }
                            }
                        }
                    }.execute("" + ApplicationData.ID_EVENTO(), res, Utility.loadUserPreference(DeaActivity.this, "__POSIZIONE__", ""));

                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.showAlert(DeaActivity.this, R.string.no_checkin);
                }
            }
        }

    }

    /**
     * Every start from these screens passes here. Intents flagged "no_main" or without an explicit
     * component go straight through. Otherwise the base package prefix is removed from the class
     * name and the rest is loaded under the running package, so
     * com.raltalix.digivents.activities.HomeActivity becomes <package>.activities.HomeActivity. If
     * that class is missing, the original component is kept.
     */
    @Override
    public void startActivity(Intent intent) {

        if (intent.getBooleanExtra("no_main", false) || intent.getComponent() == null) {
            super.startActivity(intent);
        } else {

            try {
                String act = intent.getComponent().getClassName().replaceAll("com.raltalix.digivents", "");

                Class<?> clazz = Class.forName(getPackageName() + act);

                intent.setComponent(new ComponentName(this, clazz));

            } catch (Exception e) {

            }

            String className = intent.getComponent().getClassName();
            // Home clears the whole task as well as the stack above it; event choice and event
            // list only clear the stack above an existing instance.
            if (className.contains("HomeActivity") || className.contains("SceltaEventoActivity") || className.contains("EventiActivity")) {
                if (className.contains("HomeActivity")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            super.startActivity(intent);
        }
    }


    /**
     * Switches to another event named by the object's "Id Evento" or "Id Event" Long value. A
     * missing or non-Long id leaves 0, which resets the saved "__CODE__" to "0" and opens the
     * event list. Otherwise ApplicationData.ID_EVENTO() takes the new id at once, "__CODE__" is
     * saved and SplashActivity reloads, after an optional password check.
     */
    protected void cambioEvento(Map<String, Object> obj) {

        long idEvento = 0;
        try {
            if (obj.containsKey("Id Evento")) {
                idEvento = (Long) obj.get("Id Evento");
            } else if (obj.containsKey("Id Event")) {
                idEvento = (Long) obj.get("Id Event");
            }
        } catch (Exception e) {
        }

        if (idEvento <= 0) {
            Utility.saveUserPreference(this, "__CODE__", "0");
            Intent i = new Intent(DeaActivity.this, EventiActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            String password = "";
            if (obj.containsKey("Richiedi password se presente")) {
                password = (String) obj.get("Richiedi password se presente");
            } else if (obj.containsKey("Request password if present")) {
                password = (String) obj.get("Request password if present");
            }

            final ProgressDialog progress = ProgressDialog.show(this,
                    getString(R.string.app_name), getString(R.string.download_data));

            // The old id is kept so the password path can restore it on cancel, wrong password or
            // download failure.
            long idEventoOld = ApplicationData.ID_EVENTO();
            ApplicationData.ID_EVENTO(idEvento);

            // Only the value "S" enables the check. The event is then downloaded on a worker
            // thread, and the password dialog is built on the UI thread.
            if ("S".equalsIgnoreCase(password)) {
                final long idEventoOldFinal = idEventoOld;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Evento e = ContentDownloader.readEvento();
                            // An event without a password skips the prompt.
                            if (e.getPassword() == null || e.getPassword().trim().length() == 0) {
                                progress.dismiss();
                                Utility.saveUserPreference(DeaActivity.this, "__CODE__", "" + ApplicationData.ID_EVENTO());
                                Intent i = new Intent(DeaActivity.this, SplashActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } else {
                                progress.dismiss();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final EditText etPassword = new EditText(DeaActivity.this);
                                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        etPassword.setHint(R.string.insert_password);
                                        new AlertDialog.Builder(DeaActivity.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.insert_password)
                                                .setCancelable(true)
                                                .setView(etPassword)
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        ApplicationData.ID_EVENTO(idEventoOldFinal);
                                                    }
                                                })
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        String typed = etPassword.getText().toString();
                                                        // The typed password must be non-blank and match the
                                                        // event's password, ignoring case.
                                                        if (typed.trim().length() > 0
                                                                && typed.equalsIgnoreCase(e.getPassword())) {
                                                            Utility.saveUserPreference(DeaActivity.this, "__CODE__", "" + ApplicationData.ID_EVENTO());
                                                            Intent i = new Intent(DeaActivity.this, SplashActivity.class);
                                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            startActivity(i);
                                                        } else {
                                                            ApplicationData.ID_EVENTO(idEventoOldFinal);
                                                            Utility.showToast(DeaActivity.this, getString(R.string.invalid_password));
                                                        }

                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            progress.dismiss();
                            ApplicationData.ID_EVENTO(idEventoOldFinal);
                        }
                    }
                }).start();


            } else {

                // Without the check, the splash screen starts at once with the new id saved.
                progress.dismiss();
                Utility.saveUserPreference(this, "__CODE__", "" + idEvento);
                Intent i = new Intent(this, SplashActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * Lists the event's check-in sessions by id and name in a popup; the picked item comes back
     * under "data" with SESSIONI_REQUEST_CODE. The title is passed as a string resource id.
     */
    protected void sessioniCheckin() {
        List<ListItem> items = new ArrayList<ListItem>();

        ListItem i;
        for (SessioneCheckin s : ApplicationData.getSessioniCheckin()) {
            i = new ListItem();
            i.setId("" + s.getId());
            i.setValue(s.getNome());
            items.add(i);
        }

        Intent intent = new Intent(this, PopupListActivity.class);
        intent.putParcelableArrayListExtra("items", (ArrayList) items);
        intent.putExtra("title", R.string.scelta_sessione);

        startActivityForResult(intent, SESSIONI_REQUEST_CODE);
    }

    /**
     * Opens the QR scanner with the object's "Filtro", falling back to "Filter". String
     * concatenation turns a missing value into the text "null", which is why the fallback tests
     * for that text and why the default is "null".
     */
    protected void qrCodeReader(TipoOggetto to) {
        String filtro = "null";

        try {
            Map<String, Object> obj = to.getOggetti().get(0);
            filtro = "" + obj.get("Filtro");

            if (filtro == null || filtro.equalsIgnoreCase("null")) {
                filtro = "" + obj.get("Filter");
            }
        } catch (Exception e) {

        }

        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("filtro", filtro);

        // A check-in filter needs a saved session. Without one, an alert is shown and the scanner
        // does not open; with one, the scanner gets the session name as a label.
        if (filtro.startsWith("GOAPP_CHECKIN_USR")) {
            List<SessioneCheckin> sessioni = ApplicationData.getSessioniCheckin();
            String loc = "";

            String idSess = Utility.loadUserPreference(DeaActivity.this, "__POSIZIONE__", "");
            if (idSess.length() == 0) {
                Utility.showAlert(this, R.string.no_session);
                return;
            }

            for (SessioneCheckin s : sessioni) {
                if (idSess.equalsIgnoreCase("" + s.getId())) {
                    loc = s.getNome();
                    break;
                }
            }

            if (loc != null && loc.trim().length() > 0) {
                intent.putExtra("sessione", getString(R.string.session) + " " + loc);
            }
        }

        startActivityForResult(intent, QRCODE_REQUEST_CODE);
    }

}
