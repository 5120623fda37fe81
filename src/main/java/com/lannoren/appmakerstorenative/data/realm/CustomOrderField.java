package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A free-text field the take-away order form asks for.
 */
public class CustomOrderField extends RealmObject {
    private long id;
    private String title;
    private boolean obligatory;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isObligatory() {
        return obligatory;
    }
}
