/*
 * Fetches the user's saved delivery locations as an ArrayList through getDeliveryLocations.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.ArrayList;

/**
 * The logged-in user's saved delivery locations.
 */
public class DeliveryLocationsRequest extends RetrofitSpiceRequest<ArrayList<DeliveryLocation>, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;

    @SuppressWarnings("unchecked")
    public DeliveryLocationsRequest(Context context) {
        // The double cast is needed because a Class literal for ArrayList<DeliveryLocation> cannot
        // be written. RoboSpice sees only the raw ArrayList, while Gson still builds
        // DeliveryLocation elements from the interface's generic return type.
        super((Class<ArrayList<DeliveryLocation>>) (Class<?>) ArrayList.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
    }

    @Override
    public ArrayList<DeliveryLocation> loadDataFromNetwork() throws Exception {
        return getService().getDeliveryLocations(mApiVersion, mApiKey);
    }
}
