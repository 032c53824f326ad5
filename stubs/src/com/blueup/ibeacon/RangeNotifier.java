// Stand-in for the blueup iBeacon library's RangeNotifier (com.blueup.ibeacon).
package com.blueup.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region);
}
