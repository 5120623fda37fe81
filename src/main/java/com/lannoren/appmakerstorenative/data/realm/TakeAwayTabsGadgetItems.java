/*
 * Plain holder, not a Realm record, so it is never stored. It has no setters and no constructor
 * arguments, so its private lists are set only by reflection, such as JSON parsing, and a missing
 * one stays null.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;

import java.util.List;

/**
 * Products of the new, hot and discounted tabs of one take-away gadget.
 */
public class TakeAwayTabsGadgetItems {
    private List<RealmTakeAwayItem> newestItems;
    private List<RealmTakeAwayItem> hotItems;
    private List<RealmTakeAwayItem> discountedItems;

    public List<RealmTakeAwayItem> getNewestItems() {
        return newestItems;
    }

    public List<RealmTakeAwayItem> getHotItems() {
        return hotItems;
    }

    public List<RealmTakeAwayItem> getDiscountedItems() {
        return discountedItems;
    }
}
