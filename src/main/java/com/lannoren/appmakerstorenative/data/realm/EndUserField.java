package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A profile field the app asks for: key is one of avatar, phone, name, birthdate, country_id,
 * gender, city, zip, address, contact_email, email, login.
 */
public class EndUserField extends RealmObject {

    private String key;
    private boolean obligatory;

    public String getKey() {
        return key;
    }

    public boolean isObligatory() {
        return obligatory;
    }
}
