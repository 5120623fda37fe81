package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * Home screen banner. Type null or "url" opens url; otherwise it opens the gadget, or its item
 * when itemId is set.
 */
public class Banner extends RealmObject {

    private String type;
    private String url;
    private long gadgetId;
    private String gadgetKey;
    private long itemId;
    private Photo image;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public String getGadgetKey() {
        return gadgetKey;
    }

    public long getItemId() {
        return itemId;
    }

    public Photo getImage() {
        return image;
    }
}
