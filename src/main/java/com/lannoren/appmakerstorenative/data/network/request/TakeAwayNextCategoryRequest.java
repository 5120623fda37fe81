/*
 * Asks getTakeAwayNeighbourCategory for the category beside a given one in a gadget and returns it
 * as a RealmTakeAwayItem. The API version and key are read from string resources when the request
 * is built.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayNextCategoryRequest extends RetrofitSpiceRequest<RealmTakeAwayItem, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final long mGadgetId;
    /**
     * Boxed, so null passes through to the call unchanged.
     */
    private final Long mCategoryId;
    /**
     * Forwarded as the direction flag of the neighbour lookup.
     */
    private final boolean mIsNext;

    public TakeAwayNextCategoryRequest(Context context, long gadgetId, Long categoryId, boolean isNext) {
        super(RealmTakeAwayItem.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        mCategoryId = categoryId;
        mIsNext = isNext;
    }

    @Override
    public RealmTakeAwayItem loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayNeighbourCategory(mApiVersion, mAppUid, mGadgetId, mCategoryId, mIsNext);
    }
}
