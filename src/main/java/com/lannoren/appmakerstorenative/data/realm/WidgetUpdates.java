/*
 * One gadget change, compared by value.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * One changed gadget in the app status: its id and when it changed.
 */
public class WidgetUpdates extends RealmObject {

    private long id;
    private long updatedAt;

    public long getId() {
        return id;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Equal only when id and updatedAt both match, so a later change to the same gadget is a
     * different entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WidgetUpdates)) return false;
        WidgetUpdates other = (WidgetUpdates) o;
        return id == other.id && updatedAt == other.updatedAt;
    }

    /**
     * For example, id 1 and updatedAt 0 give 1 * 31 + 0 = 31.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32)) * 31 + (int) (updatedAt ^ (updatedAt >>> 32));
    }
}
