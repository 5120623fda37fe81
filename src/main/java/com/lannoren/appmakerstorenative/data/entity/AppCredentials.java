package com.lannoren.appmakerstorenative.data.entity;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The app's keys for outside services, sent with the app status ("credentials") and stored with
 * it. A single record: its key is fixed.
 */
public class AppCredentials extends RealmObject {

    @PrimaryKey
    private long id = 1;
    private String facebookAppId;
    private String domainFbAppId;
    private String stripePublicKey;

    /**
     * A detached copy of the stored credentials, or null when the server sent none.
     */
    public static AppCredentials getInstance() {
        Realm realm = Realm.getDefaultInstance();
        try {
            AppCredentials credentials = realm.where(AppCredentials.class).findFirst();
            return credentials == null ? null : realm.copyFromRealm(credentials);
        } finally {
            realm.close();
        }
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getDomainFbAppId() {
        return domainFbAppId;
    }

    public String getStripePublicKey() {
        return stripePublicKey;
    }
}
