/*
 * A stored record of a title and an HTML description, each read only through its getter.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class Info extends RealmObject {

    private String title;
    // HTML
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
