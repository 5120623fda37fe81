package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A booking already taken in a booking gadget. Times are epoch seconds; the span is half-open.
 */
public class RealmBookingItem extends RealmObject {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private long startAt;
    private long endAt;

    public long getStartAt() {
        return startAt;
    }

    public long getEndAt() {
        return endAt;
    }
}
