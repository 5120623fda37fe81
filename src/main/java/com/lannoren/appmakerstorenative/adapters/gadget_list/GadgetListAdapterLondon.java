/*
 * Supplies the London row layout to GadgetListBaseAdapter, which inflates, colours and binds each
 * gadget row and reports its clicks.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

/**
 * Default theme: a list of centred rows.
 */
public class GadgetListAdapterLondon extends GadgetListBaseAdapter {

    public GadgetListAdapterLondon(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.gadget_item_london;
    }
}
