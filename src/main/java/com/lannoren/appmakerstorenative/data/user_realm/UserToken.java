package com.lannoren.appmakerstorenative.data.user_realm;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in user's token. Kept in the user realm (one record) and in memory for the request
 * headers.
 */
public class UserToken extends RealmObject {

    @PrimaryKey
    private long id = 1;
    private String token;

    private static volatile String sToken;

    public UserToken() {
    }

    public UserToken(String token) {
        this.token = token;
    }

    /**
     * Loads the stored token. Runs at app start, after RealmUtils.initRealm.
     */
    public static void init() {
        Realm realm = RealmUtils.getUserRealm();
        UserToken stored = realm.where(UserToken.class).findFirst();
        sToken = stored == null ? null : stored.token;
        realm.close();
    }

    public String getToken() {
        return token;
    }

    public static boolean isAuthorized() {
        return !TextUtils.isEmpty(sToken);
    }

    public static String getStaticToken() {
        return sToken;
    }

    /**
     * Null signs out: the stored token is removed too.
     */
    public static void setStaticToken(String token) {
        sToken = token;
        Realm realm = RealmUtils.getUserRealm();
        realm.executeTransaction(r -> {
            r.delete(UserToken.class);
            if (token != null) {
                r.insertOrUpdate(new UserToken(token));
            }
        });
        realm.close();
    }
}
