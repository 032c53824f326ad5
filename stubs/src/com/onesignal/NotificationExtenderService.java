// Stand-in for OneSignal's NotificationExtenderService (com.onesignal push service SDK): the app's
// subclass, declared in the manifest with the action com.onesignal.NotificationExtender, sees each
// incoming notification first; returning true keeps it from being shown.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
