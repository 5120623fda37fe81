/*
 * Fetches one page of a gadget's take-away items into a TakeAwayGadgetItemWrapper, optionally
 * narrowed by category, query and type. Every filter is stored as given and forwarded to
 * getTakeAwayItems in loadDataFromNetwork. The version and key come from string resources at
 * construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayGadgetItemsRequest extends RetrofitSpiceRequest<RealmTakeAwayItem.TakeAwayGadgetItemWrapper, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final long mGadgetId;
    /**
     * A boxed Long, so null can be passed to mean no category; it is forwarded without unboxing.
     */
    private final Long mCategoryId;
    /**
     * The page number as the caller counts it; no range check is made here.
     */
    private final int mPage;
    private final String mQuery;
    private final String mType;

    public TakeAwayGadgetItemsRequest(Context context, long gadgetId, Long categoryId, int page, String query, String type) {
        super(RealmTakeAwayItem.TakeAwayGadgetItemWrapper.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        mCategoryId = categoryId;
        mPage = page;
        mQuery = query;
        mType = type;
    }

    @Override
    public RealmTakeAwayItem.TakeAwayGadgetItemWrapper loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayItems(mApiVersion, mAppUid, mGadgetId, mCategoryId, mPage, mQuery, mType);
    }
}
