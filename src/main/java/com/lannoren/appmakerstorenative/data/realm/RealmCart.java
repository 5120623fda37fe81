package com.lannoren.appmakerstorenative.data.realm;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Local copy of the cart: how many of one product the cart of one gadget holds. Written only by
 * CartController; screens listen to it for their counters.
 */
public class RealmCart extends RealmObject {
    @PrimaryKey
    private String key;
    private long gadgetId;
    private long itemId;
    private int quantity;

    public RealmCart() {
    }

    public RealmCart(long gadgetId, long itemId) {
        this.key = gadgetId + "_" + itemId;
        this.gadgetId = gadgetId;
        this.itemId = itemId;
    }

    public long getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Empties every local cart, e.g. after an order is paid or on log out.
     */
    public static void clear() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(r -> r.delete(RealmCart.class));
        } finally {
            realm.close();
        }
    }
}
