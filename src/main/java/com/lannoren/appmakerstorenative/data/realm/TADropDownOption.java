/*
 * One option of a take-away order drop-down: its id, the label shown and the surcharge price it
 * adds.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class TADropDownOption extends RealmObject {
    private long id;
    private String option;
    private float price;

    public long getId() {
        return id;
    }

    public String getOption() {
        return option;
    }

    public float getPrice() {
        return price;
    }
}
