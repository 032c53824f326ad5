// Stand-in for OneSignal's OSNotificationPayload (com.onesignal): the content of a notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    /**
     * These fields are final here, unlike OneSignal's settable payload fields.
     */
    public final String notificationID;
    public final String title;
    public final String body;
    public final JSONObject additionalData;

    OSNotificationPayload(String notificationID, String title, String body, JSONObject additionalData) {
        this.notificationID = notificationID;
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }
}
