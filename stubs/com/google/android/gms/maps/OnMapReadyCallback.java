// Stand-in for the Google Maps SDK (a map host): hears that the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
