package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * An order drop-down of a take-away gadget (e.g. packaging); each option may add a surcharge.
 */
public class TADropDown extends RealmObject {
    private long id;
    private String name;
    private RealmList<TADropDownOption> options;
    private boolean deliveryRelated;
    private boolean obligatory;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<TADropDownOption> getOptions() {
        return options;
    }

    public boolean isDeliveryRelated() {
        return deliveryRelated;
    }

    public boolean isObligatory() {
        return obligatory;
    }
}
