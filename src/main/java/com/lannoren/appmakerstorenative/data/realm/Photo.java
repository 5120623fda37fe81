package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * Image URLs of one picture in the sizes the server renders.
 */
public class Photo extends RealmObject {

    private String original;
    private String large;
    private String small;
    private String tablet;

    public String getOriginal() {
        return original;
    }

    public String getLarge() {
        return large;
    }

    public String getSmall() {
        return small;
    }

    public String getTablet() {
        return tablet;
    }
}
