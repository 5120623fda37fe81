/*
 * Runs a paged take-away item search through searchTakeAwayItems. It reads the api version and app
 * key from resources when built, so no Context is kept for the background call.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class AllTakeAwayGadgetItemsRequest extends RetrofitSpiceRequest<RealmTakeAwayItem.TakeAwayGadgetItemWrapper, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final int mPage;
    private final String mQuery;

    public AllTakeAwayGadgetItemsRequest(Context context, int page, String query) {
        super(RealmTakeAwayItem.TakeAwayGadgetItemWrapper.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mPage = page;
        mQuery = query;
    }

    @Override
    public RealmTakeAwayItem.TakeAwayGadgetItemWrapper loadDataFromNetwork() throws Exception {
        // Page and query are passed unchanged, and a null query is left out of the URL. A
        // RetrofitError from a non-2xx answer propagates to the listener's failure path.
        return getService().searchTakeAwayItems(mApiVersion, mAppUid, mPage, mQuery);
    }
}
