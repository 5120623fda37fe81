/*
 * Posts a new delivery location as JSON to users/me/delivery-locations and returns the location
 * object the server sends back.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class CreateDeliveryLocationRequest extends RetrofitSpiceRequest<DeliveryLocation, LannorenApi> {
    private final String mApiVersion;
    private final String mAppUid;
    private final DeliveryLocation mLocation;

    public CreateDeliveryLocationRequest(Context context, DeliveryLocation location) {
        super(DeliveryLocation.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mAppUid = context.getString(R.string.api_key);
        mLocation = location;
    }

    @Override
    public DeliveryLocation loadDataFromNetwork() throws Exception {
        // The result is the server's parsed reply, not mLocation, so any values the server adds
        // appear only in the result.
        return getService().createDeliveryLocation(mApiVersion, mAppUid, mLocation);
    }
}
