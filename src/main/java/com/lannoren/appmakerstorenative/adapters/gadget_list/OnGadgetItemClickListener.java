package com.lannoren.appmakerstorenative.adapters.gadget_list;

import android.support.annotation.Nullable;

import com.lannoren.appmakerstorenative.data.realm.RealmGadget;

public interface OnGadgetItemClickListener {
    /**
     * @param gadget null for the "home" row
     */
    void onGadgetClicked(@Nullable RealmGadget gadget);
}
