// Stand-in for OneSignal's OSNotification (com.onesignal): a notification that arrived on this device.
package com.onesignal;

public class OSNotification {
    public final OSNotificationPayload payload;
    public final boolean isAppInFocus;
    /** False when the extender service kept it from the notification tray. */
    public final boolean shown;
    public final int androidNotificationId;

    OSNotification(OSNotificationPayload payload, boolean isAppInFocus, boolean shown, int androidNotificationId) {
        this.payload = payload;
        this.isAppInFocus = isAppInFocus;
        this.shown = shown;
        this.androidNotificationId = androidNotificationId;
    }
}
