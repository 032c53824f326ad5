// Stand-in for OneSignal's OSNotificationOpenResult (com.onesignal): a tapped notification.
package com.onesignal;

public class OSNotificationOpenResult {
    public final OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
