// Stand-in for the blueup iBeacon library's scanning service (com.blueup.ibeacon.service): a plain
// Service; what the radio sees comes from IBeaconManager.radioSees.
package com.blueup.ibeacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IBeaconService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
