// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker put on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }
}
