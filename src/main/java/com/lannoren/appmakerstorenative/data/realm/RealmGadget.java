package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.JsonArray;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * A gadget of the app. Top-level gadgets (isSub false) that are finished are listed on the home
 * screen by position.
 */
public class RealmGadget extends RealmObject {

    @PrimaryKey
    private long id;
    private String key;
    private String title;
    private int position;
    private boolean isSub;
    private boolean isFinished;
    private long updatedAt;
    private GadgetSettings settings;
    private RealmList<RealmLong> subGadgetIds;
    // rating star image of the information gadget
    private String ratingImage;
    private boolean showBottomBar;
    private RealmList<Discount> discounts;
    private RealmList<BookingService> bookingServices;
    private Info formEditorInfo;
    private Photo formEditorPhoto;
    private ConditionalLogicContainer conditionalLogicContainer;

    // As sent by the server: the gadget's items (class by key) and its RealmGadgetItem rows.
    // RealmContentManager stores them apart.
    @Ignore
    private JsonArray items;
    @Ignore
    private List<RealmGadgetItem> gadgetItems;

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public GadgetSettings getSettings() {
        return settings;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }

    public String getRatingImage() {
        return ratingImage;
    }

    public boolean getShowBottomBar() {
        return showBottomBar;
    }

    public RealmList<Discount> getDiscounts() {
        return discounts;
    }

    public RealmList<BookingService> getBookingServices() {
        return bookingServices;
    }

    public Info getFormEditorInfo() {
        return formEditorInfo;
    }

    public Photo getFormEditorPhoto() {
        return formEditorPhoto;
    }

    public ConditionalLogicContainer getConditionalLogicContainer() {
        return conditionalLogicContainer;
    }

    public JsonArray getItems() {
        return items;
    }

    public List<RealmGadgetItem> getGadgetItems() {
        return gadgetItems;
    }
}
