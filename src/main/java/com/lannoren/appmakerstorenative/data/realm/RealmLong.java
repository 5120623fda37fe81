package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One long in a RealmList (the server sends a plain number).
 */
public class RealmLong extends RealmObject {

    private long value;

    public RealmLong() {
    }

    public RealmLong(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
