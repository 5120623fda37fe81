// Stand-in for Google Maps: receives the map of a SupportMapFragment; see README.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
