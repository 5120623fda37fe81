package com.lannoren.appmakerstorenative.data.user_realm;

import io.realm.RealmObject;

/**
 * The user's points for a take-away gadget (gadgetId 0: points shared by all of them).
 */
public class PointDetails extends RealmObject {

    private long gadgetId;
    private int available;

    public long getGadgetId() {
        return gadgetId;
    }

    public int getAvailable() {
        return available;
    }
}
