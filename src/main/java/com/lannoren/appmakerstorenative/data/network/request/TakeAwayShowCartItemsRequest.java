/*
 * Loads a gadget's take-away cart as a TakeAwayOrder through getTakeAwayCart. The version and key
 * are read from string resources once, in the constructor. loadDataFromNetwork, run by RoboSpice
 * on a worker thread, returns the parsed answer unchanged, so the listener receives it as its
 * result.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayShowCartItemsRequest extends RetrofitSpiceRequest<TakeAwayOrder, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final long mGadgetId;

    public TakeAwayShowCartItemsRequest(Context context, long gadgetId) {
        super(TakeAwayOrder.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
    }

    @Override
    public TakeAwayOrder loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayCart(mApiVersion, mAppUid, mGadgetId);
    }
}
