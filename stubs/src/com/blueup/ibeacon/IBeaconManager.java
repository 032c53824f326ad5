// Stand-in for the blueup iBeacon library's IBeaconManager (com.blueup.ibeacon): binds consumers at
// once, keeps the monitored and ranged regions, and tells the notifiers what the radio sees. There is
// no Bluetooth radio here: IBeaconManager.radioSees(...) is what one scan would see, for tries and tests.
package com.blueup.ibeacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IBeaconManager {
    private static IBeaconManager instance;

    private final Set<IBeaconConsumer> consumers = new HashSet<>();
    private final List<Region> monitored = new ArrayList<>();
    private final List<Region> ranged = new ArrayList<>();
    private final Set<Region> inside = new HashSet<>();
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;

    /**
     * The context is ignored here, so every caller, including radioSees with null, shares one
     * instance.
     */
    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) instance = new IBeaconManager();
        return instance;
    }

    /** One scan of the radio: these beacons are in range, no others. */
    public static void radioSees(IBeacon... beacons) {
        IBeaconManager m = getInstanceForApplication(null);
        List<IBeacon> seen = Arrays.asList(beacons);
        for (Region r : new ArrayList<>(m.monitored)) {
            boolean in = false;
            for (IBeacon b : seen) in |= r.matches(b);
            // With no monitor notifier set, the inside set stays unchanged, so the change is
            // reported on the first scan after a notifier is set.
            if (in == m.inside.contains(r) || m.monitorNotifier == null) continue;
            if (in) {
                m.inside.add(r);
                m.monitorNotifier.didEnterRegion(r);
            } else {
                m.inside.remove(r);
                m.monitorNotifier.didExitRegion(r);
            }
            m.monitorNotifier.didDetermineStateForRegion(in ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, r);
        }
        for (Region r : new ArrayList<>(m.ranged)) {
            List<IBeacon> inRegion = new ArrayList<>();
            for (IBeacon b : seen) if (r.matches(b)) inRegion.add(b);
            if (m.rangeNotifier != null) m.rangeNotifier.didRangeBeaconsInRegion(inRegion, r);
        }
    }

    public void bind(IBeaconConsumer consumer) {
        // The library connects to its service before calling onIBeaconServiceConnect; this calls
        // it at once, and only on a consumer's first bind.
        if (consumers.add(consumer)) consumer.onIBeaconServiceConnect();
    }

    public void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public boolean isBound(IBeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.remove(region);
        inside.remove(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.remove(region);
    }

    /** Scan timings and background mode change nothing: scans come from radioSees. */
    public void setForegroundScanPeriod(long millis) {
    }

    public void setForegroundBetweenScanPeriod(long millis) {
    }

    public void setBackgroundScanPeriod(long millis) {
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
    }

    public void setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
    }
}
