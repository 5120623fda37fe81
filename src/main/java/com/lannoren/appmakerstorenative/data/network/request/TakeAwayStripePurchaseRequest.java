/*
 * Sends a Stripe token for a gadget to purchaseTakeAwayWithStripe and returns no data. The version
 * and key come from string resources at construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class TakeAwayStripePurchaseRequest extends RetrofitSpiceRequest<Void, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final long mGadgetId;
    private final String mStripeToken;

    public TakeAwayStripePurchaseRequest(Context context, long gadgetId, String stripeToken) {
        super(Void.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mGadgetId = gadgetId;
        // Sent unchanged when the request runs; nothing here checks it for null or emptiness.
        mStripeToken = stripeToken;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().purchaseTakeAwayWithStripe(mApiVersion, mAppUid, mGadgetId, mStripeToken);
        // Void allows only null.
        return null;
    }
}
