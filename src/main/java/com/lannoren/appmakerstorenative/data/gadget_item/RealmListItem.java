package com.lannoren.appmakerstorenative.data.gadget_item;

/**
 * What a gadget item shows as a row of BaseRealmAdapter.
 */
public interface RealmListItem {
    String getListTitle();

    // Picture URL, or null
    String getListImage();
}
