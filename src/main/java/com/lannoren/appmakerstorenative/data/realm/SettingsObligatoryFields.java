package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Which order form blocks are obligatory ("text", "delivery_type", "discount").
 */
public class SettingsObligatoryFields extends RealmObject {

    private RealmList<RealmString> order;

    public RealmList<RealmString> getOrder() {
        return order;
    }
}
