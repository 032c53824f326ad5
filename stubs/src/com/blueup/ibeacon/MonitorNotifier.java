// Stand-in for the blueup iBeacon library's MonitorNotifier (com.blueup.ibeacon).
package com.blueup.ibeacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
