package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The promo gadget's own item: the HTML text and picture above its lists.
 */
public class RealmPromoItem extends RealmObject {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String description;
    private Photo photo;

    public String getDescription() {
        return description;
    }

    public String getOriginalPhoto() {
        return photo == null ? null : photo.getOriginal();
    }
}
