/*
 * Stores a take-away category or product. The formatting getters turn prices into display strings
 * with a fixed US locale. The ForCalc getters replace a null limit with Integer.MAX_VALUE, so
 * limit checks need no null test. setRootItem links an item to its parent on the device, and
 * writeToParcel with CREATOR sends the whole object, parent chain included, as one JSON string.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannoren.appmakerstorenative.dagger.ApiModule;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;
import java.util.Locale;

/**
 * A take-away category ("category") or product ("item"). Network copies stay unmanaged: screens
 * link them to their parent (rootItem) and pass them between screens as Parcelables.
 */
public class RealmTakeAwayItem extends RealmObject implements Parcelable {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private long addedWidgetId;
    /**
     * Boxed: null means no parent id was sent, which differs from 0.
     */
    private Long parentId;
    private String type;
    private String name;
    private String subtitle;
    private String description;
    private Photo photo;
    private float price;
    private float initialPrice;
    private float discount;
    private RealmList<TakeAwayPrice> pricedSizes;
    private boolean showPriceIfZero;
    // null: stock is not limited
    private Integer remainingQuantity;
    private Integer baseQty;
    private Integer maxQuantityPerOrder;
    private Status status;
    private String barcode1;
    private int quantityInPack;
    private boolean showPacksForOne;
    private boolean disabledInvoiceDiscount;
    private int itemsCount;
    private int productsCount;
    private int totalPagesCount;
    /**
     * Set on the device through setRootItem. Gson follows this link, so the parcel string grows by
     * one whole item for each level of the chain.
     */
    private RealmTakeAwayItem rootItem;

    public long getId() {
        return id;
    }

    public long getAddedWidgetId() {
        return addedWidgetId;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    /**
     * Any other type, null included, counts as a product.
     */
    public boolean isCategory() {
        return "category".equals(type);
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public Photo getPhoto() {
        return photo;
    }

    public String getLargePhoto() {
        return photo == null ? null : photo.getLarge();
    }

    public String getSmallPhoto() {
        return photo == null ? null : photo.getSmall();
    }

    public float getPrice() {
        return price;
    }

    public String getFormattedPrice() {
        // Locale.US keeps a dot as the decimal separator whatever the phone's language; e.g. 3.5
        // gives "3.50".
        return String.format(Locale.US, "%.2f", price);
    }

    public void setInitialPrice(float initialPrice) {
        this.initialPrice = initialPrice;
    }

    public String getFormattedInitialPrice() {
        return String.format(Locale.US, "%.2f", initialPrice);
    }

    public float getDiscount() {
        return discount;
    }

    public String getFormattedDiscount() {
        // Shows no decimals; e.g. 15.0 gives "15".
        return String.format(Locale.US, "%.0f", discount);
    }

    public List<TakeAwayPrice> getPricedSizes() {
        return pricedSizes;
    }

    public boolean isShowPriceIfZero() {
        return showPriceIfZero;
    }

    /**
     * True only when no remainingQuantity was sent; 0 is a real limit, not unlimited.
     */
    public boolean isRemainingQuantityNotLimited() {
        return remainingQuantity == null;
    }

    public int getRemainingQuantityForCalculations() {
        // Unlimited stock becomes Integer.MAX_VALUE, so comparing it with a requested quantity
        // never blocks; e.g. null gives 2147483647 and 3 gives 3. Adding to the MAX_VALUE result
        // overflows.
        return remainingQuantity == null ? Integer.MAX_VALUE : remainingQuantity;
    }

    public Integer getBaseQty() {
        return baseQty;
    }

    public Integer getMaxQuantityPerOrder() {
        return maxQuantityPerOrder;
    }

    public int getMaxQuantityPerOrderForCalc() {
        // Same rule for the per-order limit: null means no limit and becomes Integer.MAX_VALUE.
        return maxQuantityPerOrder == null ? Integer.MAX_VALUE : maxQuantityPerOrder;
    }

    public Status getStatus() {
        return status;
    }

    public String getBarcode1() {
        return barcode1;
    }

    public int getQuantityInPack() {
        return quantityInPack;
    }

    public boolean isShowPacksForOne() {
        return showPacksForOne;
    }

    public boolean isDisabledInvoiceDiscount() {
        return disabledInvoiceDiscount;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public int getProductsCount() {
        return productsCount;
    }

    public int getTotalPagesCount() {
        return totalPagesCount;
    }

    public RealmTakeAwayItem getRootItem() {
        return rootItem;
    }

    public void setRootItem(RealmTakeAwayItem rootItem) {
        this.rootItem = rootItem;
    }

    /**
     * A nested Realm object that holds only a name; the item links to it instead of storing the
     * name inline.
     */
    public static class Status extends RealmObject {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * One page of items as the server answers it.
     */
    public static class TakeAwayGadgetItemWrapper {
        /**
         * totalPagesCount lets the caller tell when the last page has been loaded.
         */
        public List<RealmTakeAwayItem> items;
        public int totalPagesCount;
    }

    // Parcelled as JSON, so the parent chain travels with the item.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ApiModule.createGson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RealmTakeAwayItem> CREATOR = new Creator<RealmTakeAwayItem>() {
        @Override
        public RealmTakeAwayItem createFromParcel(Parcel in) {
            // Returns a new unmanaged object, so changes to it do not touch the database.
            return ApiModule.createGson().fromJson(in.readString(), RealmTakeAwayItem.class);
        }

        @Override
        public RealmTakeAwayItem[] newArray(int size) {
            return new RealmTakeAwayItem[size];
        }
    };
}
