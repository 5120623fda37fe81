/*
 * Stores one QR code item in Realm, and the shared lists show it through RealmItem and
 * RealmListItem. Getters return the fields as stored and don't check that the ones type calls for
 * are set, so callers must handle null values.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A QR code item. Its type (url, email, text, phone, sms) says which of the value fields it uses.
 */
public class RealmQrcodeItem extends RealmObject implements RealmItem, RealmListItem {

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private Photo image;
    private String type;
    private String link;
    private String email;
    private String text;
    private String phone;
    /**
     * An sms code needs both smsPhone and smsText; each other type needs a single field.
     */
    private String smsPhone;
    private String smsText;
    private String description;

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Photo getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getEmail() {
        return email;
    }

    public String getText() {
        return text;
    }

    public String getPhone() {
        return phone;
    }

    public String getSmsPhone() {
        return smsPhone;
    }

    public String getSmsText() {
        return smsText;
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
        // Null when there is no image.
        return image == null ? null : image.getOriginal();
    }
}
