// Stand-in for the OneSignal push service and its SDK (com.onesignal), with no network: this device
// has a player id and tags, kept in its preferences. A notification posted to a tag arrives here when
// this device holds the tag. notificationArrives(...) makes a notification arrive as a push from the
// service would, for tries and tests. An arrival goes to the manifest's extender service, is shown in
// the tray unless the service keeps it silent, and goes to the received handler; a tap on the shown
// notification goes to the opened handler.
//
// Notification JSON (postNotification and notificationArrives):
//   {"headings":{"en":"title"}, "contents":{"en":"body"}, "data":{...},
//    "filters":[{"field":"tag", "key":"chat_5", "relation":"exists"}]}   ("=" with "value" also works)
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class OneSignal {

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler received;
        private NotificationOpenedHandler opened;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    private static final String PREFS = "onesignal";
    private static final String CHANNEL = "onesignal";
    private static final String EXTENDER_ACTION = "com.onesignal.NotificationExtender";
    private static final String OPENED_ACTION = "com.onesignal.NotificationOpened";

    private static Context context;
    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;
    private static int resumedActivities;
    private static int lastAndroidId;
    private static final Map<Integer, OSNotificationPayload> inTray = new HashMap<>();

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    private static synchronized void init(Builder b) {
        receivedHandler = b.received;
        openedHandler = b.opened;
        if (context == b.context) return;
        context = b.context; // a new Application (a new test): attach to it, with its own tags
        resumedActivities = 0;
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) { resumedActivities++; }
            public void onActivityPaused(Activity a) { resumedActivities--; }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                opened(intent.getIntExtra("androidNotificationId", 0));
            }
        }, new IntentFilter(OPENED_ACTION), Context.RECEIVER_NOT_EXPORTED);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static SharedPreferences prefs() {
        if (context == null) throw new IllegalStateException("OneSignal.startInit(...).init() was not called");
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The player id of this device, made on first use. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        // Answers before returning, always with a null registration id; the OneSignal SDK answers
        // once the device has registered with the service.
        SharedPreferences p = prefs();
        String id = p.getString("playerId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("playerId", id).apply();
        }
        handler.idsAvailable(id, null);
    }

    public static synchronized void sendTag(String key, String value) {
        try {
            // Saved only in this device's preferences; the OneSignal SDK also sends the tag to the
            // service.
            prefs().edit().putString("tags", tags().put(key, value).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void deleteTag(String key) {
        JSONObject tags = tags();
        tags.remove(key);
        prefs().edit().putString("tags", tags.toString()).apply();
    }

    public static void getTags(GetTagsHandler handler) {
        // Answers before returning, from the preferences; the OneSignal SDK fetches the tags from
        // the service and answers later.
        handler.tagsAvailable(tags());
    }

    private static synchronized JSONObject tags() {
        try {
            return new JSONObject(prefs().getString("tags", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Sends a notification to the devices whose tags pass every filter; this device is the only one here. */
    public static void postNotification(JSONObject notification, PostNotificationResponseHandler handler) {
        // Filters are tested against this device's tags alone, and the handler is called before
        // returning. For example, the tags {"chat_5":"1"} with a filter on key chat_5 and relation
        // exists make the notification arrive here and answer recipients 1. The OneSignal service
        // sends to every matching device and answers later.
        try {
            boolean here = true;
            JSONArray filters = notification.optJSONArray("filters");
            JSONObject tags = tags();
            for (int i = 0; filters != null && i < filters.length(); i++) {
                JSONObject f = filters.getJSONObject(i);
                String relation = f.optString("relation", "=");
                here &= "tag".equals(f.optString("field")) && tags.has(f.getString("key"))
                        && ("exists".equals(relation) || "=".equals(relation) && tags.getString(f.getString("key")).equals(f.optString("value")));
            }
            if (here) notificationArrives(notification);
            if (handler != null)
                handler.onSuccess(new JSONObject().put("id", UUID.randomUUID().toString()).put("recipients", here ? 1 : 0));
        } catch (JSONException e) {
            if (handler != null) handler.onFailure(new JSONObject());
        }
    }

    /** A notification arrives on this device, as a push from the service would (for tries and tests). */
    public static void notificationArrives(JSONObject notification) {
        final OSNotificationPayload payload = new OSNotificationPayload(
                notification.optString("id", UUID.randomUUID().toString()),
                en(notification.optJSONObject("headings")),
                en(notification.optJSONObject("contents")),
                notification.optJSONObject("data"));
        onMain(() -> arrived(payload));
    }

    private static String en(JSONObject text) {
        return text == null ? null : text.optString("en", null);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    private static void arrived(OSNotificationPayload payload) {
        boolean inFocus = resumedActivities > 0;
        boolean silent = false;
        List<ResolveInfo> extenders = context.getPackageManager().queryIntentServices(
                new Intent(EXTENDER_ACTION).setPackage(context.getPackageName()), 0);
        if (!extenders.isEmpty()) {
            try {
                // The service is built with its no-argument constructor and called directly, never
                // started, so it has no Context of its own, and only the first matching service is
                // used; OneSignal runs it as a started service.
                NotificationExtenderService service = (NotificationExtenderService)
                        Class.forName(extenders.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
                silent = service.onNotificationProcessing(new OSNotificationReceivedResult(payload, inFocus));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        int androidId;
        synchronized (OneSignal.class) {
            androidId = ++lastAndroidId;
        }
        if (!silent) show(payload, androidId);
        if (receivedHandler != null)
            receivedHandler.notificationReceived(new OSNotification(payload, inFocus, !silent, androidId));
    }

    private static void show(OSNotificationPayload payload, int androidId) {
        inTray.put(androidId, payload);
        Intent tap = new Intent(OPENED_ACTION).setPackage(context.getPackageName()).putExtra("androidNotificationId", androidId);
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        Notification n = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, androidId, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(androidId, n);
    }

    private static void opened(int androidId) {
        OSNotificationPayload payload = inTray.remove(androidId);
        if (payload == null) return;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(androidId);
        if (openedHandler != null)
            openedHandler.notificationOpened(new OSNotificationOpenResult(
                    new OSNotification(payload, resumedActivities > 0, true, androidId)));
    }
}
