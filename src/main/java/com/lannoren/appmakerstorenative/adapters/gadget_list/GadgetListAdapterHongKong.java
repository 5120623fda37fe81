/*
 * Gives GadgetListBaseAdapter the hong_kong row layout; the base class does the inflating,
 * styling, binding and click handling.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

/**
 * hong_kong: a list of boxed rows.
 */
public class GadgetListAdapterHongKong extends GadgetListBaseAdapter {

    public GadgetListAdapterHongKong(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.gadget_item_hong_kong;
    }
}
