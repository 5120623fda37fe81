/*
 * Realm record of the app's look: theme, light flags, colours, background image with its opacity,
 * logo, photo, banners, font and time zone, plus an ad item. The class has no setters, so its
 * values come only from parsing the server reply. The gadget list is ignored by Realm, so it is
 * filled only on the object parsed from that reply, never on one read back from storage.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmAdmobItem;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

/**
 * The whole app content: look and feel (read through AppContentSettings) and, as sent by the
 * server, every gadget.
 */
public class RealmAppContent extends RealmObject {

    // theme1, theme2, theme3, hong_kong, anything else: London
    private String mobileTheme;
    private boolean light;
    private boolean mainLight;
    // "#RRGGBB"
    private String backgroundColor;
    private String mainBackgroundColor;
    /**
     * Photo holds this image's URL in each size the server renders.
     */
    private Photo backgroundImage;
    // 0..1
    private float backgroundOpacity;
    private Photo logo;
    private Photo photo;
    private RealmList<Banner> banners;
    private String font;
    private String timezone;
    private boolean sharedTAPoints;
    private RealmAdmobItem admob;
    // stored one by one by RealmContentManager, with their items
    @Ignore
    private RealmList<RealmGadget> gadgets;

    public String getMobileTheme() {
        return mobileTheme;
    }

    public boolean isLight() {
        return light;
    }

    public boolean isMainLight() {
        return mainLight;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public Photo getBackgroundImage() {
        return backgroundImage;
    }

    public float getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public Photo getLogo() {
        return logo;
    }

    public Photo getPhoto() {
        return photo;
    }

    public RealmList<Banner> getBanners() {
        return banners;
    }

    public String getFont() {
        return font;
    }

    public String getTimezone() {
        return timezone;
    }

    public boolean isSharedTAPoints() {
        return sharedTAPoints;
    }

    /**
     * Null on any record loaded from Realm, since the field is not persisted.
     */
    public RealmList<RealmGadget> getGadgets() {
        return gadgets;
    }
}
