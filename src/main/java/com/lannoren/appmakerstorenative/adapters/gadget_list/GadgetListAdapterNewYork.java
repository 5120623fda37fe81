/*
 * Supplies the New York tile layout; all header, footer, binding and click logic comes from
 * GadgetListBaseAdapter.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

/**
 * theme3: tiles of a horizontal strip.
 */
public class GadgetListAdapterNewYork extends GadgetListBaseAdapter {

    public GadgetListAdapterNewYork(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.gadget_item_new_york;
    }
}
