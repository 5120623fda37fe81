/*
 * Sends a TakeAwayUpdateCartEntity to updateTakeAwayCart for a gadget and returns no data. The
 * version and key come from string resources at construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayUpdateCartItemsRequest extends RetrofitSpiceRequest<Void, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final long mGadgetId;
    /**
     * Held by reference and serialized only when the request runs, so edits made to it before then
     * are sent.
     */
    private final TakeAwayUpdateCartEntity mBody;

    public TakeAwayUpdateCartItemsRequest(Context context, long gadgetId, TakeAwayUpdateCartEntity body) {
        super(Void.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        mBody = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().updateTakeAwayCart(mApiVersion, mAppUid, mGadgetId, mBody);
        // Null is the only Void value.
        return null;
    }
}
