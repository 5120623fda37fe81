/*
 * Reuses the POI proximity-alert fragment but registers the stamp items that have coordinates. It
 * passes "stamp" as the key, so these alerts carry that action and gadget key.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiGeofencesRetainFragment;

import io.realm.Realm;

/**
 * Proximity alerts for the stamp places.
 */
public class StampGeofencesRetainFragment extends PoiGeofencesRetainFragment {

    @Override
    protected void addAlerts(Realm realm) {
        for (RealmStampItem item : realm.where(RealmStampItem.class).isNotNull("latitude").isNotNull("longitude").findAll()) {
            addAlert(item.getGadgetId(), "stamp", item.getLatitude(), item.getLongitude());
        }
    }
}
