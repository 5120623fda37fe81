/*
 * Changes a gadget's take-away cart by one item through changeTakeAwayCart, passing the item id
 * and the add flag, and returns the TakeAwayAddToCartResponse. The version and key are read from
 * string resources at construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayAddRemoveCartFastRequest extends RetrofitSpiceRequest<TakeAwayAddToCartResponse, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final long mGadgetId;
    private final long mItemId;
    private final boolean mAdd;

    public TakeAwayAddRemoveCartFastRequest(Context context, long gadgetId, RealmTakeAwayItem item, boolean add) {
        super(TakeAwayAddToCartResponse.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        // Only the id is copied, so the Realm item is read once here, on the constructing thread.
        // The request then holds no Realm object when it runs on the worker thread. The item must
        // not be null.
        mItemId = item.getId();
        mAdd = add;
    }

    @Override
    public TakeAwayAddToCartResponse loadDataFromNetwork() throws Exception {
        return getService().changeTakeAwayCart(mApiVersion, mAppUid, mGadgetId, mItemId, mAdd);
    }
}
