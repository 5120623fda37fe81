/*
 * Posts a RequestAccessModel to requestAccess and returns the server's answer parsed as an
 * ErrorResponse. The version and key are read from string resources when the request is created.
 * The model is kept by reference and only turned into the request body when loadDataFromNetwork
 * runs, so changes made to it before then are what gets sent. Failures from the call reach the
 * listener's failure callback.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Asks for access to a protected app; the captcha answer must match its key.
 */
public class RequestAccessToAppRequest extends RetrofitSpiceRequest<ErrorResponse, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final RequestAccessModel mModel;

    public RequestAccessToAppRequest(Context context, RequestAccessModel model) {
        super(ErrorResponse.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mModel = model;
    }

    @Override
    public ErrorResponse loadDataFromNetwork() throws Exception {
        return getService().requestAccess(mApiVersion, mApiKey, mModel);
    }
}
