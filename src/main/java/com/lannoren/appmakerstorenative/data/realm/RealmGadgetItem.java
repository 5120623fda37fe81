package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A row of a gadget's tree: type "category" or "item", with the sub-gadgets shown on it.
 */
public class RealmGadgetItem extends RealmObject {

    private long gadgetId;
    private long id;
    private String type;
    private RealmList<RealmLong> subGadgetIds;

    public long getGadgetId() {
        return gadgetId;
    }

    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }
}
