// Stand-in for Google Maps: a line on a GoogleMap; remove() takes it off; see README.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mMap;
    private final List<LatLng> mPoints;

    public Polyline(List<Polyline> map, List<LatLng> points) {
        mMap = map;
        mPoints = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public void remove() {
        mMap.remove(this);
    }
}
