/*
 * Adds only a constructor that passes the context to BaseRealmAdapter, so all row behaviour comes
 * from the base class.
 */
package com.lannoren.appmakerstorenative.gadgets.poi;

import android.content.Context;

import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;

/**
 * POI rows: the logo and the name.
 */
public class PoiMainFragmentAdapter extends BaseRealmAdapter<RealmPoiItem> {

    public PoiMainFragmentAdapter(Context context) {
        super(context);
    }
}
