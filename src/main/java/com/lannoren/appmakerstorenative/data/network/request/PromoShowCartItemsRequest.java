/*
 * Fetches the promo carts of one gadget as a PromoCarts object. The constructor resolves the API
 * version and key once from string resources. loadDataFromNetwork, run on RoboSpice's worker
 * thread, passes them with the gadget id to getPromoCarts.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.entity.PromoCarts;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PromoShowCartItemsRequest extends RetrofitSpiceRequest<PromoCarts, LannorenApi> {
    private final String mApiVersion;
    /**
     * Holds the api_key resource under the name the take-away requests also use for it.
     */
    private final String mAppUid;
    private final long mGadgetId;

    public PromoShowCartItemsRequest(Context context, long gadgetId) {
        super(PromoCarts.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
    }

    @Override
    public PromoCarts loadDataFromNetwork() throws Exception {
        return getService().getPromoCarts(mApiVersion, mAppUid, mGadgetId);
    }
}
