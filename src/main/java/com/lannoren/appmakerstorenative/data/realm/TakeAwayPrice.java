package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A priced size of a take-away product.
 */
public class TakeAwayPrice extends RealmObject {
    private long id;
    private String name;
    private float price;

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }
}
