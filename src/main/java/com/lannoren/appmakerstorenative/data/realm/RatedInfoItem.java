package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Ids of the information items a user has rated on this device, kept while ratings await moderation.
 */
public class RatedInfoItem extends RealmObject {
    @PrimaryKey
    private long userId;
    private RealmList<RealmLong> ratedItemsIds = new RealmList<>();

    public RatedInfoItem() {
    }

    public RatedInfoItem(long userId) {
        this.userId = userId;
    }

    public void addRatedItem(long itemId) {
        ratedItemsIds.add(new RealmLong(itemId));
    }
}
