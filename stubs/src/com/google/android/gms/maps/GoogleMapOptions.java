// Stand-in for Google Maps' GoogleMapOptions (com.google.android.gms.maps); the stand-in map draws nothing.
package com.google.android.gms.maps;

public class GoogleMapOptions {
    public GoogleMapOptions liteMode(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }
}
