package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class FormEditorSelectOption extends RealmObject {
    private long id;
    private String title;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    // Shown and filtered by the select field's adapter.
    @Override
    public String toString() {
        return title;
    }
}
