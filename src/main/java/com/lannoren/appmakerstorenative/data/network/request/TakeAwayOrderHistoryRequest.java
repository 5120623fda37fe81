/*
 * Loads the take-away orders of one gadget as a TakeAwayOrder.Orders through getTakeAwayOrders.
 * The constructor resolves the version and key from string resources, so only strings and the
 * gadget id are held. loadDataFromNetwork runs on RoboSpice's worker thread and returns the parsed
 * result unchanged.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayOrderHistoryRequest extends RetrofitSpiceRequest<TakeAwayOrder.Orders, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final long mGadgetId;

    public TakeAwayOrderHistoryRequest(Context context, long gadgetId) {
        super(TakeAwayOrder.Orders.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
    }

    @Override
    public TakeAwayOrder.Orders loadDataFromNetwork() throws Exception {
        return getService().getTakeAwayOrders(mApiVersion, mAppUid, mGadgetId);
    }
}
