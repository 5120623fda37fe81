package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One string in a RealmList (the server sends plain text). Queried as "stringValue".
 */
public class RealmString extends RealmObject {

    private String stringValue;

    public RealmString() {
    }

    public RealmString(String value) {
        this.stringValue = value;
    }

    public String getValue() {
        return stringValue;
    }
}
