// Stand-in for OneSignal's OSNotificationReceivedResult (com.onesignal): what the extender service gets.
package com.onesignal;

public class OSNotificationReceivedResult {
    public final OSNotificationPayload payload;
    public final boolean isAppInFocus;

    OSNotificationReceivedResult(OSNotificationPayload payload, boolean isAppInFocus) {
        this.payload = payload;
        this.isAppInFocus = isAppInFocus;
    }
}
