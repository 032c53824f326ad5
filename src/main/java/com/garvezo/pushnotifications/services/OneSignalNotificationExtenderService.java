/*
 * Decides whether each incoming OneSignal notification is silent by reading the content_available
 * flag in its additional data; returning true tells the SDK the notification was handled here, so
 * it is not displayed.
 */
package com.garvezo.pushnotifications.services;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalNotificationExtenderService extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        boolean isSilentNotification = true;
        JSONObject additionalData = receivedResult.payload.additionalData;

        try {

            // True only for a value of exactly 1; null additional data, a missing key or 0 give
            // false and the notification is displayed.
            isSilentNotification = additionalData != null &&
                    additionalData.has("content_available") &&
                    additionalData.getInt("content_available") == 1;

        } catch (JSONException e) {
            // unreadable flag: keep treating the notification as silent
        }


        return isSilentNotification;
    }
}
