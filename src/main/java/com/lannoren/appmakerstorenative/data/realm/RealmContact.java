package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A contact of an information item: type "phone", "email" or "link", a label and a value.
 */
public class RealmContact extends RealmObject {
    private long id;
    private String itemType;
    private String label;
    private String value;

    public long getId() {
        return id;
    }

    public String getItemType() {
        return itemType;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
