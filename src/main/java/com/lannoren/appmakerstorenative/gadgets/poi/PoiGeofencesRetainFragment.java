package com.lannoren.appmakerstorenative.gadgets.poi;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannoren.appmakerstorenative.BaseGadgetActivity;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless, retained: registers every POI with coordinates as a proximity alert. Coming near one
 * opens its gadget from the home screen.
 */
public class PoiGeofencesRetainFragment extends Fragment {

    private static final float RADIUS_METERS = 100f;

    private LocationManager mLocationManager;
    private final List<PendingIntent> mAlerts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Realm realm = Realm.getDefaultInstance();
        try {
            addAlerts(realm);
        } finally {
            realm.close();
        }
    }

    protected void addAlerts(Realm realm) {
        for (RealmPoiItem item : realm.where(RealmPoiItem.class).isNotNull("latitude").isNotNull("longitude").findAll()) {
            addAlert(item.getGadgetId(), "poi", item.getLatitude(), item.getLongitude());
        }
    }

    /**
     * Needs the location permissions, which the home screen asks for before adding this fragment.
     */
    @SuppressLint("MissingPermission")
    protected void addAlert(long gadgetId, String gadgetKey, double latitude, double longitude) {
        // The key as action keeps these alerts apart from the stamp ones, whose request codes also
        // count from 0 (extras do not tell PendingIntents apart).
        Intent intent = new Intent(getActivity(), MainActivity.class).setAction(gadgetKey)
                .putExtra(BaseGadgetActivity.GADGET_ID_EXTRA, gadgetId)
                .putExtra(BaseGadgetActivity.GADGET_KEY_EXTRA, gadgetKey);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), mAlerts.size(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mLocationManager.addProximityAlert(latitude, longitude, RADIUS_METERS, -1, pendingIntent);
        mAlerts.add(pendingIntent);
    }

    @Override
    public void onDestroy() {
        for (PendingIntent alert : mAlerts) {
            mLocationManager.removeProximityAlert(alert);
        }
        super.onDestroy();
    }
}
