/*
 * Keeps the default Realm in step with server data through one shared instance. updateAppStatus
 * replaces the status, credentials and app content, and it removes gadgets whose ids the status no
 * longer lists. getWidgetUpdates compares the listed gadgets with the stored ones to find those to
 * fetch, and addGadgetToRealm stores one fetched gadget by first deleting every row tied to its
 * id. ITEM_CLASSES is the one list that both item parsing and the deletes walk. The update methods
 * open their own transactions, so they must not be called inside one, while deleteAllGadgets needs
 * the caller's.
 */
package com.lannoren.appmakerstorenative.managers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.dagger.ApiModule;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAdmobItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPromoItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates;

import io.realm.Realm;
import io.realm.RealmModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes what the server sends into the default Realm: app status, app content, gadgets with
 * their items. Each update method runs its own transaction.
 */
public class RealmContentManager {

    /**
     * Eager singleton; its only state is the Gson and the static map, and neither changes after
     * class load.
     */
    private static final RealmContentManager INSTANCE = new RealmContentManager();

    /** Gadget key -> class of the gadget's "items". */
    private static final Map<String, Class<? extends RealmModel>> ITEM_CLASSES = new HashMap<>();

    static {
        // A gadget whose key is not listed here keeps its gadget and gadgetItems rows, but its
        // items JSON is not stored. Each listed class needs a gadgetId field, which the deletes
        // query.
        ITEM_CLASSES.put("stamp", RealmStampItem.class);
        ITEM_CLASSES.put("take_away", RealmTakeAwayItem.class);
        ITEM_CLASSES.put("information", RealmInformationItem.class);
        ITEM_CLASSES.put("goods", RealmGoodsItem.class);
        ITEM_CLASSES.put("poi", RealmPoiItem.class);
        ITEM_CLASSES.put("qrcode", RealmQrcodeItem.class);
        ITEM_CLASSES.put("promo", RealmPromoItem.class);
        ITEM_CLASSES.put("booking", RealmBookingItem.class);
        ITEM_CLASSES.put("form_editor", RealmFormEditorItem.class);
    }

    /**
     * Turns each item's JSON object into the Realm class registered for the gadget key.
     */
    private final Gson mGson = ApiModule.createGson();

    public static RealmContentManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the status with the app content it carries. Gadgets the status no longer lists are
     * deleted.
     */
    public void updateAppStatus(Realm realm, RealmAppStatus appStatus) {
        // Everything here commits or rolls back together. Status, credentials and app content are
        // deleted before the insert, so only what the new status and its linked objects carry
        // remains of these types.
        realm.executeTransaction(r -> {
            r.delete(RealmAppStatus.class);
            r.delete(AppCredentials.class);
            deleteAppContent(r);
            r.insertOrUpdate(appStatus);

            // Ids listed by the status; a stored gadget not among them is deleted with its
            // settings and items. E.g. stored 1, 2, 3 and listed 1, 3 deletes gadget 2, and an
            // empty list deletes every gadget.
            Set<Long> listed = new HashSet<>();
            for (WidgetUpdates update : appStatus.getWidgetUpdates()) listed.add(update.getId());
            // copyFromRealm gives detached copies, so deleting rows during the loop does not
            // change the list being walked.
            for (RealmGadget gadget : r.copyFromRealm(r.where(RealmGadget.class).findAll())) {
                if (!listed.contains(gadget.getId())) deleteGadget(r, gadget.getId());
            }
        });
    }

    /**
     * The updates of gadgets that are not stored yet or were stored at another version.
     */
    public Set<WidgetUpdates> getWidgetUpdates(Realm realm, RealmAppStatus appStatus) {
        // Keeps the status's order.
        Set<WidgetUpdates> updates = new LinkedHashSet<>();
        for (WidgetUpdates update : appStatus.getWidgetUpdates()) {
            RealmGadget stored = realm.where(RealmGadget.class).equalTo("id", update.getId()).findFirst();
            // A gadget is fetched when it is missing or when its updatedAt differs in either
            // direction; e.g. stored 100 with listed 120 is fetched, while stored 120 with listed
            // 120 is skipped.
            if (stored == null || stored.getUpdatedAt() != update.getUpdatedAt()) {
                updates.add(update);
            }
        }
        return updates;
    }

    /**
     * Stores the app content; its gadgets are stored one by one by addGadgetToRealm.
     */
    public void updateAppContent(Realm realm, RealmAppContent appContent) {
        // A null content leaves the stored content untouched and opens no transaction.
        if (appContent == null) return;
        realm.executeTransaction(r -> {
            // Admob items are cleared together with the content, so only those the new content
            // carries remain.
            deleteAppContent(r);
            r.insertOrUpdate(appContent);
        });
    }

    private void deleteAppContent(Realm realm) {
        realm.delete(RealmAppContent.class);
        realm.delete(RealmAdmobItem.class);
    }

    /**
     * Replaces the gadget with its "items" (as the class registered for its key, gadgetId set)
     * and its "gadgetItems" rows.
     */
    public void addGadgetToRealm(Realm realm, RealmGadget gadget) {
        realm.executeTransaction(r -> {
            // Deleting first removes items the server no longer lists, which insertOrUpdate alone
            // would keep.
            deleteGadget(r, gadget.getId());
            // Settings rows carry the gadget id, which deleteGadget uses to find them.
            if (gadget.getSettings() != null) gadget.getSettings().setGadgetId(gadget.getId());
            r.insertOrUpdate(gadget);

            // If the key is unknown or there are no items, no item rows are written.
            Class<? extends RealmModel> itemClass = ITEM_CLASSES.get(gadget.getKey());
            JsonArray items = gadget.getItems();
            if (itemClass != null && items != null) {
                for (JsonElement item : items) {
                    // deepCopy leaves the gadget's own JSON unchanged while gadgetId is added;
                    // e.g. {"id":5} in gadget 42 becomes {"id":5,"gadgetId":42}.
                    JsonObject json = item.getAsJsonObject().deepCopy();
                    json.addProperty("gadgetId", gadget.getId());
                    r.insertOrUpdate(mGson.fromJson(json, itemClass));
                }
            }
            if (gadget.getGadgetItems() != null) {
                for (RealmGadgetItem gadgetItem : gadget.getGadgetItems()) {
                    // The gadget id is set on each row for the same per-gadget delete.
                    gadgetItem.setGadgetId(gadget.getId());
                    r.insertOrUpdate(gadgetItem);
                }
            }
        });
    }

    /**
     * Runs inside the caller's transaction.
     */
    public void deleteAllGadgets(Realm realm) {
        // Empties every gadget table, including each registered item class, with no id to match.
        realm.delete(RealmGadget.class);
        realm.delete(GadgetSettings.class);
        realm.delete(RealmGadgetItem.class);
        for (Class<? extends RealmModel> itemClass : ITEM_CLASSES.values()) {
            realm.delete(itemClass);
        }
    }

    private void deleteGadget(Realm realm, long gadgetId) {
        // Removes one gadget's rows from every gadget table, inside the caller's transaction; an
        // id with no rows deletes nothing.
        realm.where(RealmGadget.class).equalTo("id", gadgetId).findAll().deleteAllFromRealm();
        realm.where(GadgetSettings.class).equalTo("gadgetId", gadgetId).findAll().deleteAllFromRealm();
        realm.where(RealmGadgetItem.class).equalTo("gadgetId", gadgetId).findAll().deleteAllFromRealm();
        for (Class<? extends RealmModel> itemClass : ITEM_CLASSES.values()) {
            realm.where(itemClass).equalTo("gadgetId", gadgetId).findAll().deleteAllFromRealm();
        }
    }
}
