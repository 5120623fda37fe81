/*
 * Supplies the Monte Carlo tile layout; the base adapter inflates it for each gadget, then binds
 * the title and the click.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

/**
 * theme2: tiles of a two-column grid.
 */
public class GadgetListAdapterMonteCarlo extends GadgetListBaseAdapter {

    public GadgetListAdapterMonteCarlo(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.gadget_item_monte_carlo;
    }
}
