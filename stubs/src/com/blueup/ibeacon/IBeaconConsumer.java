// Stand-in for the blueup iBeacon library's IBeaconConsumer (com.blueup.ibeacon): what binds to the
// beacon service.
package com.blueup.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
