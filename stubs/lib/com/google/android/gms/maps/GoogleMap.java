// Stand-in for Google Maps: records markers, polylines and the camera; my-location follows LocationManager; see README.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private final SupportMapFragment mFragment;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0));
    private OnMarkerClickListener mMarkerClickListener;
    private OnMyLocationChangeListener mMyLocationListener;
    private LocationManager mLocationManager;
    private final LocationListener mLocationListener = location -> {
        if (mMyLocationListener != null) mMyLocationListener.onMyLocationChange(location);
    };

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options.getPosition());
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines, options.getPoints());
        mPolylines.add(polyline);
        return polyline;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /** Turns the my-location layer on: location updates of every enabled provider reach the listener. */
    public void setMyLocationEnabled(boolean enabled) {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
        Context context = mFragment.getContext();
        if (!enabled || context == null) return;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Unlike the library's layer, nothing is drawn and no fused location is used: raw fixes
        // from each provider enabled at this moment are forwarded, with no minimum time or
        // distance.
        for (String provider : mLocationManager.getProviders(true)) {
            mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        View view = mFragment.getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
        }
        // Only the target moves, to the bounds' centre; padding is ignored and no zoom is fitted,
        // unlike the library.
        mCamera = new CameraPosition(update.bounds.getCenter());
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, with no animation, unlike the library.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Stand-in only: the markers on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /** Stand-in only: the polylines on the map. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }

    /** Stand-in only: a tap on a marker. */
    public boolean clickMarker(Marker marker) {
        return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
