package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * AdMob ids of the app: unitId for the banner on gadget screens, mainAdUnitId for the home
 * screen's interstitial.
 */
public class RealmAdmobItem extends RealmObject {

    @PrimaryKey
    private long id;
    private String appId;
    private String unitId;
    private String mainAdUnitId;

    public String getAppId() {
        return appId;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getMainAdUnitId() {
        return mainAdUnitId;
    }
}
