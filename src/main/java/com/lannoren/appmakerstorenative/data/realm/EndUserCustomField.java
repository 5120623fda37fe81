package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * An app-defined profile field. In the app status it is the definition, in a user its value.
 */
public class EndUserCustomField extends RealmObject {

    private long id;
    private String title;
    private boolean obligatory;
    private String value;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isObligatory() {
        return obligatory;
    }

    public String getValue() {
        return value;
    }
}
