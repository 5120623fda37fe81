package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.entity.AppCredentials;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The app's status from the server: flags, profile fields and which gadgets changed.
 */
public class RealmAppStatus extends RealmObject {

    // a protected app needs a login
    private boolean protection;
    private boolean poweredByAms;
    private String poweredByUrl;
    private boolean searchInAppAvailable;
    private String sharingText;
    private String paypalClientId;
    private RealmList<EndUserField> endUserFields;
    private RealmList<EndUserCustomField> customFields;
    private RealmList<WidgetUpdates> widgetUpdates;
    // stored with the status; read through AppCredentials.getInstance()
    private AppCredentials credentials;
    // the look and feel, sent with every status
    private RealmAppContent appContent;

    /**
     * A detached copy of the stored status, or null before the first sync.
     */
    public static RealmAppStatus getInstance() {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmAppStatus status = realm.where(RealmAppStatus.class).findFirst();
            return status == null ? null : realm.copyFromRealm(status);
        } finally {
            realm.close();
        }
    }

    public boolean isProtection() {
        return protection;
    }

    public boolean isPoweredByAms() {
        return poweredByAms;
    }

    public String getPoweredByUrl() {
        return poweredByUrl;
    }

    public boolean isSearchInAppAvailable() {
        return searchInAppAvailable;
    }

    public String getSharingText() {
        return sharingText;
    }

    public String getPaypalClientId() {
        return paypalClientId;
    }

    public RealmList<EndUserField> getEndUserFields() {
        return endUserFields;
    }

    public RealmList<EndUserCustomField> getCustomFields() {
        return customFields;
    }

    public RealmList<WidgetUpdates> getWidgetUpdates() {
        return widgetUpdates;
    }

    public RealmAppContent getAppContent() {
        return appContent;
    }
}
