package com.lannoren.appmakerstorenative.managers;

import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.RealmCart;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the local cart (RealmCart) in step with the server: counts per gadget and product.
 */
public class CartController {

    private static final CartController INSTANCE = new CartController();

    public static CartController getInstance() {
        return INSTANCE;
    }

    public int getTotalCount(Realm realm, long gadgetId) {
        int count = 0;
        for (RealmCart cart : realm.where(RealmCart.class).equalTo("gadgetId", gadgetId).findAll()) {
            count += cart.getQuantity();
        }
        return count;
    }

    public int getTotalProductCount(Realm realm, long gadgetId, long itemId) {
        RealmCart cart = realm.where(RealmCart.class).equalTo("gadgetId", gadgetId).equalTo("itemId", itemId).findFirst();
        return cart == null ? 0 : cart.getQuantity();
    }

    /**
     * One piece more or less, as the server does it: a product with a base quantity goes in at
     * that quantity at once and leaves the cart at once when removing would go below it.
     */
    public void addProduct(Realm realm, final long gadgetId, final RealmTakeAwayItem item, final boolean add) {
        // Under a promo gadget the change is the item's take-away cart's too.
        if (item.getAddedWidgetId() != 0 && item.getAddedWidgetId() != gadgetId) {
            addProduct(realm, item.getAddedWidgetId(), item, add);
        }
        realm.executeTransaction(r -> {
            RealmCart cart = r.where(RealmCart.class).equalTo("gadgetId", gadgetId).equalTo("itemId", item.getId()).findFirst();
            int count = cart == null ? 0 : cart.getQuantity();
            int baseQty = item.getBaseQty() == null ? 1 : Math.max(1, item.getBaseQty());
            if (add) {
                count = count == 0 ? baseQty : count + 1;
            } else {
                count = count <= baseQty ? 0 : count - 1;
            }
            RealmCart updated = new RealmCart(gadgetId, item.getId());
            updated.setQuantity(count);
            r.copyToRealmOrUpdate(updated);
        });
    }

    /**
     * Replaces the gadget's local cart with the server's one.
     */
    public void updateCart(final TakeAwayOrder order, Realm realm, final long gadgetId) {
        final Map<Long, Integer> counts = new LinkedHashMap<>();
        for (RealmCart cart : realm.where(RealmCart.class).equalTo("gadgetId", gadgetId).findAll()) {
            counts.put(cart.getItemId(), 0);
        }
        if (order != null && order.items != null) {
            for (OrderItem orderItem : order.items) {
                // Lines of one product in several sizes add up.
                Integer count = counts.get(orderItem.itemId);
                counts.put(orderItem.itemId, orderItem.quantity + (count == null ? 0 : count));
            }
        }
        realm.executeTransaction(r -> {
            for (Map.Entry<Long, Integer> entry : counts.entrySet()) {
                RealmCart cart = new RealmCart(gadgetId, entry.getKey());
                cart.setQuantity(entry.getValue());
                r.copyToRealmOrUpdate(cart);
            }
        });
    }

    /**
     * The promo gadget shows the carts of all take-away gadgets under its own id; each cart is
     * also its take-away gadget's.
     */
    public void updatePromoCart(List<TakeAwayOrder> carts, Realm realm, long promoGadgetId) {
        TakeAwayOrder all = new TakeAwayOrder();
        all.items = new ArrayList<>();
        for (TakeAwayOrder cart : carts) {
            if (cart.items != null) {
                all.items.addAll(cart.items);
            }
            if (cart.widgets != null && !cart.widgets.isEmpty()) {
                updateCart(cart, realm, cart.widgets.get(0));
            }
        }
        updateCart(all, realm, promoGadgetId);
    }
}
