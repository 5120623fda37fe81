/*
 * Shows a gadget's geolocated information items as map markers, opens a popup fragment for a
 * tapped marker, draws a route from the device's position, and lets team members post their
 * current position as a new item. start() puts the ids into the intent. onCreate reads them and
 * decides whether the add button shows, and onResume requests the map asynchronously. onMapReady
 * then queries Realm and hands the copied items to setUpMap, which places the markers and starts
 * tracking location. mMarkerToItemMap links markers to item ids for marker taps, newly created
 * items and onItemRemove. mCurrentLatLng is set only by the location listener and gates both
 * routing and saving.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.lannoren.appmakerstorenative.BaseAppActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.InfoCreateUpdateItemRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.utils.mapnavigator.Navigator;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteActivity extends BaseAppActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        View.OnClickListener, MapPopupFragment.MapPopupCallback {

    public static final String ARG_SHOW_ONLY_ITEM = "arg_show_only_item";
    public static final String ARG_LATITUDE = "latitude";
    public static final String ARG_LONGITUDE = "longitude";
    public static int REQUEST_CODE = 33;
    private GoogleMap mMap;
    private Realm mRealm;
    private boolean mShowOnlyItem;
    private long mGadgetId;
    private long mItemId;
    private Navigator mNavigator;
    /**
     * Latest device position; it stays null until the first location callback arrives.
     */
    private LatLng mCurrentLatLng;
    /**
     * Cached action bar height in pixels; 0 means it has not been resolved yet.
     */
    private int mActionBarSize;
    private View progress;
    private FloatingActionButton fabAdd;

    /**
     * One entry per marker added by setUpMap or a successful save, mapping the marker to the id of
     * the item it shows.
     */
    private Map<Marker, Long> mMarkerToItemMap = new HashMap<>();

    /**
     * The extra keys written here must match the ones read in checkArguments.
     */
    public static void start(Context context, long gadgetId, long itemId, boolean showOnlyCurrentItem) {
        Intent intent = new Intent(context, RouteActivity.class);
        intent.putExtra("gadget_id", gadgetId);
        intent.putExtra("current_item_id", itemId);
        intent.putExtra(ARG_SHOW_ONLY_ITEM, showOnlyCurrentItem);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route);
        mRealm = Realm.getDefaultInstance();
        progress = findViewById(android.R.id.progress);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
        // Must run before initFabButton, which decides on the item id set here.
        checkArguments();
        initFabButton();
    }

    /**
     * Makes the add button visible only for a positive item id, a team-member user, and a stored
     * item that is a category allowing team adding.
     */
    private void initFabButton() {
        if (mItemId > 0 && isUserTeamMember()) {
            RealmInformationItem realmInformationItem = mRealm.where(RealmInformationItem.class)
                    .equalTo("id", mItemId)
                    .findFirst();
            if (realmInformationItem != null && realmInformationItem.isCategory() && realmInformationItem.isTeamAdding()) {
                fabAdd.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isUserTeamMember() {
        RealmUser realmUser = RealmUser.getUser();
        return realmUser != null ? realmUser.isTeamMember() : false;
    }

    /**
     * Missing extras default to false and 0.
     */
    private void checkArguments() {
        Intent args = getIntent();
        mShowOnlyItem = args.getBooleanExtra(ARG_SHOW_ONLY_ITEM, false);
        mGadgetId = args.getLongExtra("gadget_id", 0);
        mItemId = args.getLongExtra("current_item_id", 0);
        // An item id equal to the gadget id is reset to 0. For example, gadget 5 with item 5
        // becomes item 0, so queries look for top-level children and the add button stays hidden.
        if (mItemId == mGadgetId) {
            mItemId = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; once onMapReady has set mMap, the map is not requested again.
        setUpMapIfNeeded();
    }

    /**
     * Draws a path from device current location to specified latitude & longitude
     *
     * @param latitude  destination latitude
     * @param longitude destination longitude
     */
    public void route(double latitude, double longitude) {
        LatLng toDirectionPoint = new LatLng(latitude, longitude);
        showPathFromMyLocationTo(mCurrentLatLng, toDirectionPoint);
    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Limits the query to items of this gadget that have both coordinates.
        RealmQuery<RealmInformationItem> query = mRealm.where(RealmInformationItem.class)
                .equalTo("gadgetId", mGadgetId)
                .isNotNull("latitude")
                .isNotNull("longitude");
        // Show-only mode narrows the query to the single item. Otherwise it matches items whose
        // category is mItemId, or categories whose parent is mItemId, which are the direct
        // children of the current level.
        if (mShowOnlyItem) {
            query = query.equalTo("id", mItemId);
        } else {
            query = query.beginGroup()
                    .equalTo("type", "item")
                    .equalTo("categoryId", mItemId)
                    .or()
                    .equalTo("type", "category")
                    .equalTo("parentId", mItemId)
                    .endGroup();
        }

        // copyFromRealm detaches the results, so the list holds plain objects rather than live
        // Realm objects.
        List<RealmInformationItem> items = mRealm.copyFromRealm(query.findAll());

        setUpMap(items);


    }

    /**
     * Called with the query results, and with an empty list after a location permission is
     * granted. An empty list skips markers and camera work and only sets up location tracking.
     */
    private void setUpMap(List<RealmInformationItem> items) {
        if (!items.isEmpty()) {
            LatLng[] coords = new LatLng[items.size()];
            for (int i = 0; i < items.size(); i++) {
                RealmInformationItem item = items.get(i);
                LatLng itemLatLng = new LatLng(item.getLatitude(), item.getLongitude());
                coords[i] = itemLatLng;
                Marker marker = addMarker(itemLatLng);
                mMarkerToItemMap.put(marker, item.getId());
                // When exactly one item is shown, its popup opens at once.
                if (i == 0 && items.size() == 1) {
                    onMarkerClick(marker);
                }
            }
            mMap.setOnMarkerClickListener(this);
            //Animates camera to fit all visible markers


            MapUtils.zoomToFitAllMarkers(mMap, getActionBarSize(), false, coords);
        }

        // Without either location permission, the request is made and mCurrentLatLng stays null,
        // so route() and saveItem() do nothing until the user grants it.
        if (ActivityCompat.checkSelfPermission(RouteActivity.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(RouteActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(RouteActivity.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,}, 0);
        } else {
            mMap.setMyLocationEnabled(true);
            //aquiring own location
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location myLocation) {
                    // Each update overwrites the previous position; only the latest one is kept.
                    mCurrentLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once a location permission is granted, setUpMap enables the location; with no items it
        // adds no markers.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                setUpMap(new ArrayList<>());
                return;
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Taps on markers that are not in the map do nothing.
        Long itemId = mMarkerToItemMap.get(marker);
        if (itemId != null) {
            // Each tap replaces the popup and adds a back stack entry; saveItem pops them all.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.expandable_show, R.anim.expandable_hide,
                            R.anim.expandable_show, R.anim.expandable_hide)
                    .replace(R.id.flContainer, MapPopupFragment.newInstance(itemId))
                    .addToBackStack(null)
                    .commit();
        }
        // Returning false keeps the map's default marker behaviour, which moves the camera to the
        // marker and shows its info window.
        return false;
    }

    /**
     * Anchor (0.5, 1) places the bottom centre of the marker icon on the point.
     */
    private Marker addMarker(LatLng latLng) {
        return mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .anchor(0.5f, 1f));
    }

    /**
     * Needs both ends to be non-null. It removes earlier route lines, lets a new Navigator fetch
     * and draw directions, then fits the camera to both endpoints with action-bar padding.
     */
    private void showPathFromMyLocationTo(LatLng myLocation, LatLng destinationPoint) {
        if (myLocation != null && destinationPoint != null) {
            clearOldRoutes();
            mNavigator = new Navigator(myLocation, destinationPoint);
            mNavigator.findDirectionsAndShow(mMap, false);
            MapUtils.zoomToFitAllMarkers(mMap, getActionBarSize(), true, myLocation, destinationPoint);
        }
    }

    /**
     * Removes only the polylines of the previous Navigator, which the caller replaces right after.
     */
    private void clearOldRoutes() {
        if (mNavigator != null) {
            for (Polyline polyline : mNavigator.getPathLines()) {
                polyline.remove();
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize once and caches it. If the theme yields 0, the lookup
     * repeats on each call.
     */
    private int getActionBarSize() {
        if (mActionBarSize == 0) {
            TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});
            mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
        }
        return mActionBarSize;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabAdd) {
            saveItem();
        }
    }

    /**
     * Posts the current position as a new item under mItemId, using the body
     * {"widget_information_data": {title, latitude, longitude, category_id}}.
     */
    private void saveItem() {
        if (mCurrentLatLng == null) {
            return;
        }

        // Closes an open popup, with the entries of earlier taps, before the new item is created.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        String userName = "";
        RealmUser realmUser = RealmUser.getUser();
        if (realmUser != null) {
            userName = realmUser.getFullName();
        }

        // For example, "lat:1.5, lon:2.0", or "<full name> - lat:1.5, lon:2.0" when the user has a
        // non-empty name.
        String title = "lat:" + mCurrentLatLng.latitude + ", lon:" + mCurrentLatLng.longitude;
        if (!TextUtils.isEmpty(userName)) {
            title = userName + " - " + title;
        }

        JsonObject jsonObject = new JsonObject();
        JsonObject data = new JsonObject();
        jsonObject.add("widget_information_data", data);
        data.addProperty("title", title);
        data.addProperty("latitude", mCurrentLatLng.latitude);
        data.addProperty("longitude", mCurrentLatLng.longitude);
        data.addProperty("category_id", mItemId);
        // The progress view stays visible until the success, failure or no-network callback hides
        // it.
        setLoadingEnabled(true);
        InfoCreateUpdateItemRequest request = new InfoCreateUpdateItemRequest(this, mGadgetId, jsonObject, null);
        getSpiceManager().execute(request, new BaseErrorRequestListener<RealmInformationItem>(this) {
            @Override
            public void onRequestSuccess(RealmInformationItem createdItem) {
                setLoadingEnabled(false);
                LatLng latLng = new LatLng(createdItem.getLatitude(), createdItem.getLongitude());
                Marker marker = addMarker(latLng);
                mMarkerToItemMap.put(marker, createdItem.getId());
                MapUtils.zoomToFitAllMarkers(mMap, 0, true, latLng);
            }

            @Override
            public void onRequestFailure(int requestId, ErrorResponse errorResponse) {
                super.onRequestFailure(requestId, errorResponse);
                setLoadingEnabled(false);
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                setLoadingEnabled(false);
            }
        });
    }

    private void setLoadingEnabled(boolean isLoading) {
        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


    // ------- Map specific functions -------

    private static class MapUtils {
        /**
         * Includes every point in one bounds. build() throws IllegalStateException when no point
         * was included, and bounds updates also throw it before the map has been laid out; both
         * cases are caught and logged. A single point gives degenerate bounds, so the camera zooms
         * in on that spot.
         */
        public static void zoomToFitAllMarkers(GoogleMap googleMap, int verticalPadding,
                                               boolean hasAnimation, LatLng... coords) {
            //Animates camera to fit all visible markers


            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng coord : coords) {
                builder.include(coord);
            }
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), verticalPadding);
                if (hasAnimation) {
                    googleMap.animateCamera(cu);
                } else {
                    googleMap.moveCamera(cu);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the popup; scans the entries and removes the first marker with the given id,
     * both from the lookup map and from the map itself.
     */
    @Override
    public void onItemRemove(long itemId) {
        Marker markerToRemove = null;
        for (Map.Entry<Marker, Long> entry : mMarkerToItemMap.entrySet()) {
            if (entry.getValue() == itemId) {
                markerToRemove = entry.getKey();
                break;
            }
        }
        if (markerToRemove != null) {
            mMarkerToItemMap.remove(markerToRemove);
            markerToRemove.remove();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onCreate; the marker items were copied and do not depend on
        // it.
        mRealm.close();
    }
}
