package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

// Placeholder so core compiles; its owner's version replaces it.
public class RealmPromoContent extends RealmObject {

    /**
     * Deletes this content with what it holds.
     */
    public void deleteCascade() {
        deleteFromRealm();
    }
}
