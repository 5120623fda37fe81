package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * Texts a take-away gadget sets for its screens.
 */
public class SettingsTexts extends RealmObject {
    private String orderSubmitted;

    public String getOrderSubmitted() {
        return orderSubmitted;
    }
}
