package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A take-away gadget as one promo list shows it: its title, settings and the items it promotes.
 * No primary key: one gadget appears in several lists with other items.
 */
public class PromoGadget extends RealmObject {

    private long id;
    private String title;
    private GadgetSettings settings;
    private RealmList<RealmTakeAwayItem> items;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public GadgetSettings getSettings() {
        return settings;
    }

    public void setSettings(GadgetSettings settings) {
        this.settings = settings;
    }

    public RealmList<RealmTakeAwayItem> getItems() {
        return items;
    }

    // The take-away gadget's currency; search rows have only the settings.
    public String getCurrencySymbol() {
        return settings == null || settings.getCurrency() == null ? "" : settings.getCurrency().getSymbol();
    }
}
