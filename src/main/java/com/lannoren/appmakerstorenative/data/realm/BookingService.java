package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A service a booking gadget offers, with how long it takes.
 */
public class BookingService extends RealmObject {
    private long id;
    private String name;
    private int intervalMinutes;

    public String getName() {
        return name;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }
}
