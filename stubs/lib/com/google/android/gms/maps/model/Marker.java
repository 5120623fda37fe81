// Stand-in for Google Maps: a marker on a GoogleMap; remove() takes it off; see README.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMap;
    private final LatLng mPosition;

    public Marker(List<Marker> map, LatLng position) {
        mMap = map;
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void remove() {
        mMap.remove(this);
    }
}
