package com.lannoren.appmakerstorenative.data.gadget_item;

/**
 * A gadget item a list screen opens by its id.
 */
public interface RealmItem {
    long getId();
}
