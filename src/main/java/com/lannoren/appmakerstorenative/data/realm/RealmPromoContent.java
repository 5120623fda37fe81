package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * What the promo gadget shows, per take-away gadget: all promoted, newest, hot and discounted
 * items. One record, replaced on each sync.
 */
public class RealmPromoContent extends RealmObject {

    private RealmList<PromoGadget> promo;
    private RealmList<PromoGadget> newest;
    private RealmList<PromoGadget> hot;
    private RealmList<PromoGadget> discounted;

    public RealmList<PromoGadget> getPromo() {
        return promo;
    }

    public RealmList<PromoGadget> getNewest() {
        return newest;
    }

    public RealmList<PromoGadget> getHot() {
        return hot;
    }

    public RealmList<PromoGadget> getDiscounted() {
        return discounted;
    }

    /**
     * Deletes this content with its gadgets and their settings copies. The items stay: they are
     * the take-away gadgets' own (same primary key). Call in a transaction.
     */
    public void deleteCascade() {
        for (RealmList<PromoGadget> list : java.util.Arrays.asList(promo, newest, hot, discounted)) {
            if (list == null) continue;
            for (int i = list.size() - 1; i >= 0; i--) {
                PromoGadget gadget = list.get(i);
                if (gadget.getSettings() != null) {
                    gadget.getSettings().deleteFromRealm();
                }
                gadget.deleteFromRealm();
            }
        }
        deleteFromRealm();
    }
}
