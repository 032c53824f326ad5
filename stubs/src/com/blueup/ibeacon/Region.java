// Stand-in for the blueup iBeacon library's Region (com.blueup.ibeacon): the beacons of a uuid and,
// when given, a major and a minor.
package com.blueup.ibeacon;

public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major, minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUuid() { return proximityUuid; }
    public Integer getMajor() { return major; }
    public Integer getMinor() { return minor; }

    boolean matches(IBeacon b) {
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(b.getProximityUuid()))
                && (major == null || major == b.getMajor())
                && (minor == null || minor == b.getMinor());
    }

    @Override
    public String toString() {
        return uniqueId + " " + proximityUuid + " " + major + " " + minor;
    }
}
