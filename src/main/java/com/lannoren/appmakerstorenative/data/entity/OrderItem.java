package com.lannoren.appmakerstorenative.data.entity;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice;

import java.util.List;

/**
 * One cart line: a product (optionally in a size) or, inside subProducts, one of its options.
 */
public class OrderItem {
    public long itemId;
    public float price;
    // Price before the item's own discount; equals price without one.
    public float initialPrice;
    public int quantity;
    public boolean available;
    public TakeAwayPrice size;
    public RealmTakeAwayItem product;
    public RealmTakeAwayItem subProduct;
    public List<OrderItem> subProducts;

    public int getQuantity() {
        return quantity;
    }
}
