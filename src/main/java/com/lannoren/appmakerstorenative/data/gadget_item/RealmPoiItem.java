/*
 * Stores one point of interest in Realm, and the shared lists show it through RealmItem and
 * RealmListItem. Each contact channel is a pair of an on/off flag and its value (a URL, phone,
 * email or QR image). Nothing here ties the flag to the value, so callers check the flag before
 * they use the value.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A point of interest: place, logo, description and the contact channels the owner switched on.
 */
public class RealmPoiItem extends RealmObject implements RealmItem, RealmListItem {

    @PrimaryKey
    private long id;
    /**
     * The gadget the point belongs to, returned by getGadgetId.
     */
    private long gadgetId;
    private String name;
    private Photo logo;
    private String description;
    // null when the point has no place
    private Double latitude;
    /**
     * Also boxed, so a missing value stays null and is not mistaken for 0.
     */
    private Double longitude;
    private boolean facebookIsActive;
    private String facebookUrl;
    private boolean smsIsActive;
    private String smsPhone;
    private boolean youtubeIsActive;
    private String youtubeUrl;
    private boolean contactIsActive;
    private String email;
    private boolean callIsActive;
    private String callPhone;
    private boolean qrIsActive;
    /**
     * The picture of the QR code itself, used together with qrIsActive.
     */
    private Photo qrImage;

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Photo getLogo() {
        return logo;
    }

    public String getDescription() {
        return description;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Getter names add an is prefix to the field names, hence isFacebookIsActive and the rest.
     */
    public boolean isFacebookIsActive() {
        return facebookIsActive;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public boolean isSmsIsActive() {
        return smsIsActive;
    }

    public String getSmsPhone() {
        return smsPhone;
    }

    public boolean isYoutubeIsActive() {
        return youtubeIsActive;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public boolean isContactIsActive() {
        return contactIsActive;
    }

    public String getEmail() {
        return email;
    }

    public boolean isCallIsActive() {
        return callIsActive;
    }

    public String getCallPhone() {
        return callPhone;
    }

    public boolean isQrIsActive() {
        return qrIsActive;
    }

    public Photo getQrImage() {
        return qrImage;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    @Override
    public String getListImage() {
        // The list picture is the logo at original size; null when there is no logo.
        return logo == null ? null : logo.getOriginal();
    }
}
