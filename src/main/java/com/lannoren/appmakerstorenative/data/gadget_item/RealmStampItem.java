/*
 * Stores in Realm the place of one stamp spot and the gadget it belongs to, with read-only
 * getters.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A place where a stamp can be collected.
 */
public class RealmStampItem extends RealmObject {

    @PrimaryKey
    private long id;
    private long gadgetId;
    /**
     * Boxed, so a spot with no coordinates keeps null instead of 0.
     */
    private Double latitude;
    private Double longitude;

    public long getGadgetId() {
        return gadgetId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
