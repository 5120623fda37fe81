/*
 * Realm model of a country keyed by id, with a name, an ISO code and a phone code, plus a list
 * type for parsing the server's country list.
 */
package com.lannoren.appmakerstorenative.data.realm;

import java.util.ArrayList;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Country extends RealmObject {

    /**
     * Realm primary key. Storing a country whose id already exists needs copyToRealmOrUpdate,
     * because copyToRealm throws on a duplicate key.
     */
    @PrimaryKey
    private long id;
    private String name;
    private String iso2;
    // e.g. "+1"
    private String phoneCode;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIso2() {
        return iso2;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /**
     * The server's country list.
     */
    public static class CountryList extends ArrayList<Country> {
    }
}
