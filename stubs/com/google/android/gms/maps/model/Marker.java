// Stand-in for the Google Maps SDK (a map host): a marker on the map; its info window shows its title.
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions mOptions;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }
}
