/*
 * Realm model holding every setting a gadget may have, grouped by the gadget kind that reads them.
 * Fields the server leaves out for a kind keep the Java defaults of false, 0 or null. Only
 * gadgetId has a setter, so the owning gadget's id is filled in when the settings are stored.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Per-gadget settings. One class for every gadget kind: each kind reads its own fields.
 */
public class GadgetSettings extends RealmObject {

    // set on storing: the gadget these settings belong to
    private long gadgetId;

    // booking popup on the home screen
    private boolean bannerIsOnMain;

    // booking
    private int urgentDays;
    /**
     * The booking flags fieldBorn, fieldPhone and fieldText are read through their is- getters and
     * are false when missing.
     */
    private boolean fieldBorn;
    private boolean fieldPhone;
    private boolean fieldText;
    /**
     * Minutes as a whole number. BookingService carries its own intervalMinutes per service.
     */
    private int intervalMinutes;

    // information
    private boolean filterActive;
    private boolean locationFilter;
    private boolean commentsEnabled;
    private boolean showMore;
    private boolean hideQty;

    // take-away and promo
    private SettingsCurrency currency;
    /**
     * Each take-away flag from here down is false when the server omits it.
     */
    private boolean allowPurchaseWithZeroPrice;
    private boolean applyFFG;
    private boolean showSubproducts;
    private boolean showPhotoOnCategoryDetailsPage;
    private boolean allowCustomPrices;
    /**
     * Both floats are 0 when absent, so any code that divides by amountForPoints must handle zero.
     */
    private float pointsReward;
    private float amountForPoints;
    private SettingsTexts texts;
    private boolean privacyPolicy;
    private String privacyPolicyText;
    private SettingsObligatoryFields settingsObligatoryFields;
    /**
     * On an unmanaged object parsed without the key this list is null. On a managed object Realm
     * returns an empty list instead.
     */
    private RealmList<TADropDown> takeAwayDropDowns;
    private RealmList<CustomOrderField> customOrderFields;
    // payment aliases
    private RealmList<RealmString> paymentSolutions;
    /**
     * A float that is 0 when absent.
     */
    private float deliveryPrice;

    public long getGadgetId() {
        return gadgetId;
    }

    /**
     * The only setter. On a managed object it must be called inside a Realm transaction, or Realm
     * throws.
     */
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public int getUrgentDays() {
        return urgentDays;
    }

    public boolean isFieldBorn() {
        return fieldBorn;
    }

    public boolean isFieldPhone() {
        return fieldPhone;
    }

    public boolean isFieldText() {
        return fieldText;
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    public boolean isLocationFilter() {
        return locationFilter;
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public boolean isHideQty() {
        return hideQty;
    }

    /**
     * Null when the server sends no currency object, so callers must check it before reading any
     * field.
     */
    public SettingsCurrency getCurrency() {
        return currency;
    }

    public boolean isAllowPurchaseWithZeroPrice() {
        return allowPurchaseWithZeroPrice;
    }

    public boolean isApplyFFG() {
        return applyFFG;
    }

    public boolean isShowSubproducts() {
        return showSubproducts;
    }

    public boolean isShowPhotoOnCategoryDetailsPage() {
        return showPhotoOnCategoryDetailsPage;
    }

    public boolean isAllowCustomPrices() {
        return allowCustomPrices;
    }

    public float getPointsReward() {
        return pointsReward;
    }

    public float getAmountForPoints() {
        return amountForPoints;
    }

    /**
     * Null when no texts object was sent.
     */
    public SettingsTexts getTexts() {
        return texts;
    }

    public boolean isPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getPrivacyPolicyText() {
        return privacyPolicyText;
    }

    /**
     * Null when the server omits the object.
     */
    public SettingsObligatoryFields getSettingsObligatoryFields() {
        return settingsObligatoryFields;
    }

    public RealmList<TADropDown> getTakeAwayDropDowns() {
        return takeAwayDropDowns;
    }

    public RealmList<CustomOrderField> getCustomOrderFields() {
        return customOrderFields;
    }

    /**
     * Each entry wraps one payment alias in a RealmString.
     */
    public RealmList<RealmString> getPaymentSolutions() {
        return paymentSolutions;
    }

    public float getDeliveryPrice() {
        return deliveryPrice;
    }
}
