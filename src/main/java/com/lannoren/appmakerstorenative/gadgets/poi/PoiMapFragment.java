/*
 * Puts one marker on the map for each stored point of the gadget that has both coordinates, and
 * remembers which item each marker stands for. Once the map is ready, it builds the camera bounds
 * either from the single point in the arguments or from all markers. It then moves the camera once
 * the view has a size. A marker tap looks up the item id and opens the detail screen with that id
 * as the parent.
 */
package com.lannoren.appmakerstorenative.gadgets.poi;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lannoren.appmakerstorenative.GadgetActivityNoActionBar;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

/**
 * The gadget's points with a place, as markers. With lat/lon params the camera centres on that
 * point, otherwise it shows all of them. A marker tap opens the point's detail.
 */
public class PoiMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private static final String ARG_LATITUDE = "latitude";
    private static final String ARG_LONGITUDE = "longitude";

    /**
     * Maps each marker to its item id. onMapReady fills it and onMarkerClick reads it; only
     * markers added here are in it.
     */
    private final Map<Marker, Long> mMarkerItemIds = new HashMap<>();

    // A point without a place adds nothing, so the map shows all points.
    public static Bundle addLatLonParamsToBundle(Bundle bundle, Double latitude, Double longitude) {
        if (latitude != null && longitude != null) {
            bundle.putDouble(ARG_LATITUDE, latitude);
            bundle.putDouble(ARG_LONGITUDE, longitude);
        }
        return bundle;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requested once the view exists, so onMapReady can read getView for its size.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        Realm realm = Realm.getDefaultInstance();
        for (RealmPoiItem item : realm.where(RealmPoiItem.class).equalTo("gadgetId", getGadgetId())
                .isNotNull("latitude").isNotNull("longitude").findAll()) {
            LatLng position = new LatLng(item.getLatitude(), item.getLongitude());
            mMarkerItemIds.put(map.addMarker(new MarkerOptions().position(position)), item.getId());
            bounds.include(position);
        }
        // The realm is closed after the loop; later code uses only the ids and positions copied
        // out of it.
        realm.close();
        map.setOnMarkerClickListener(this);

        Bundle args = getArguments();
        // A point in the arguments replaces the bounds built from the markers, so the camera
        // frames that one point even if it has no marker.
        if (args != null && args.containsKey(ARG_LATITUDE)) {
            bounds = new LatLngBounds.Builder().include(new LatLng(args.getDouble(ARG_LATITUDE), args.getDouble(ARG_LONGITUDE)));
        } else if (mMarkerItemIds.isEmpty()) {
            // With no point in the arguments and no markers, the builder holds nothing and build
            // would throw, so the camera stays where it is.
            return;
        }
        // 100 is the padding in pixels between the bounds and the map edges.
        moveCameraAfterLayout(map, CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
    }

    // The camera can move only once the map view has its size.
    private void moveCameraAfterLayout(GoogleMap map, CameraUpdate update) {
        View view = getView();
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            map.moveCamera(update);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    // The listener removes itself on the first pass where the view has a size, so
                    // the camera moves only once even if layout runs again.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    map.moveCamera(update);
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Long itemId = mMarkerItemIds.get(marker);
        if (itemId == null) {
            // Returning false for a marker not in the map leaves the map's default tap behaviour.
            return false;
        }
        GadgetParamBundle bundle = new GadgetParamBundle();
        bundle.setGadgetId(getGadgetId());
        bundle.setParentId(itemId);
        GadgetActivityNoActionBar.start(getActivity(), PoiDetailFragment.class.getCanonicalName(), bundle.getBundle());
        // Returning true stops the map's default centring and info window for the tapped marker.
        return true;
    }

    private long getGadgetId() {
        return GadgetParamBundle.getGadgetId(getArguments());
    }
}
