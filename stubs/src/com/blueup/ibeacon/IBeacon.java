// Stand-in for the blueup iBeacon library's IBeacon (com.blueup.ibeacon): one beacon the radio sees.
// Proximity: 0 unknown, 1 immediate, 2 near, 3 far.
package com.blueup.ibeacon;

public class IBeacon {
    private final String proximityUuid;
    private final int major, minor, proximity, rssi;
    private final double accuracy;

    public IBeacon(String proximityUuid, int major, int minor, int proximity, double accuracy, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
        this.accuracy = accuracy;
        this.rssi = rssi;
    }

    public String getProximityUuid() { return proximityUuid; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public int getProximity() { return proximity; }
    public double getAccuracy() { return accuracy; }
    public int getRssi() { return rssi; }
}
