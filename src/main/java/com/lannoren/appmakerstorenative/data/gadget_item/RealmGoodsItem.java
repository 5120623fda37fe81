/*
 * Stores one goods item in Realm, and the shared list code shows it through RealmItem (its id) and
 * RealmListItem (its title and picture).
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A goods item: name, photo, HTML description and a link (the server may send it without scheme).
 */
public class RealmGoodsItem extends RealmObject implements RealmItem, RealmListItem {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private Photo photo;
    private String link;
    private String description;

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * Returned as stored, so a link with no scheme reaches the caller unchanged.
     */
    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    @Override
    public String getListImage() {
        // The list picture is the photo at original size; a missing photo gives null, which
        // RealmListItem allows.
        return photo == null ? null : photo.getOriginal();
    }
}
