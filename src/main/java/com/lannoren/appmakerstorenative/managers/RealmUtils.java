package com.lannoren.appmakerstorenative.managers;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Two realms: the default one holds the app content, the user realm holds what belongs to the
 * signed-in user (token, profile, booking fields, points).
 */
public class RealmUtils {

    private static RealmConfiguration sUserConfiguration;

    public static void initRealm(Context context) {
        Realm.init(context);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("default.realm").build());
        sUserConfiguration = new RealmConfiguration.Builder().name("user.realm").build();
    }

    /**
     * The caller closes it.
     */
    public static Realm getUserRealm() {
        return Realm.getInstance(sUserConfiguration);
    }
}
