/*
 * Asks users/me/exists for a bare JSON boolean and hands it to the listener as a Boolean.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Whether the logged-in user still exists: null when the server wants the phone confirmed first.
 */
public class EndUserExistsRequest extends RetrofitSpiceRequest<Boolean, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;

    public EndUserExistsRequest(Context context) {
        super(Boolean.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        // The Boolean is null when the body is JSON null, so listeners should not unbox it
        // directly.
        return getService().endUserExists(mApiVersion, mApiKey);
    }
}
