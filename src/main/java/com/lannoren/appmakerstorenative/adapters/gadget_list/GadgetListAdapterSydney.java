/*
 * Supplies the Sydney row layout; GadgetListBaseAdapter inflates it per gadget and handles
 * styling, titles and clicks.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

/**
 * theme1: a list of wide rows.
 */
public class GadgetListAdapterSydney extends GadgetListBaseAdapter {

    public GadgetListAdapterSydney(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.gadget_item_sydney;
    }
}
