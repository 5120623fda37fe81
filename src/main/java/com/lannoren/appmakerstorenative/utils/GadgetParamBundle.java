package com.lannoren.appmakerstorenative.utils;

import android.os.Bundle;

/**
 * The arguments a gadget screen is opened with: gadget id, parent id (equal to the gadget id at
 * the root level), current item id and whether it was opened from the main screen.
 */
public class GadgetParamBundle {
    private static final String GADGET_ID = "gadget_id";
    private static final String PARENT_ID = "param_id";
    private static final String CURRENT_ITEM_ID = "current_item_id";
    private static final String CALLING_FROM_ROOT = "calling_from_root";

    private final Bundle mBundle;

    public GadgetParamBundle() {
        mBundle = new Bundle();
    }

    // Copies the given arguments (may be null), so changes never reach the caller's bundle
    public GadgetParamBundle(Bundle bundle) {
        mBundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public static long getGadgetId(Bundle bundle) {
        return bundle == null ? 0 : bundle.getLong(GADGET_ID);
    }

    public static long getParentId(Bundle bundle) {
        return bundle == null ? 0 : bundle.getLong(PARENT_ID);
    }

    public long getGadgetId() {
        return getGadgetId(mBundle);
    }

    public void setGadgetId(long gadgetId) {
        mBundle.putLong(GADGET_ID, gadgetId);
    }

    public void setParentId(long parentId) {
        mBundle.putLong(PARENT_ID, parentId);
    }

    public void setCurrentItemId(long itemId) {
        mBundle.putLong(CURRENT_ITEM_ID, itemId);
    }

    public boolean isCallingFromRoot() {
        return mBundle.getBoolean(CALLING_FROM_ROOT);
    }

    public void setCallingFromRoot(boolean callingFromRoot) {
        mBundle.putBoolean(CALLING_FROM_ROOT, callingFromRoot);
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
