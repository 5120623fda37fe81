/*
 * A currency kept in Realm as its code and display symbol, each returned unchanged by its getter.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class SettingsCurrency extends RealmObject {

    // ISO code, e.g. "EUR"
    private String code;
    private String symbol;

    public String getCode() {
        return code;
    }

    public String getSymbol() {
        return symbol;
    }
}
