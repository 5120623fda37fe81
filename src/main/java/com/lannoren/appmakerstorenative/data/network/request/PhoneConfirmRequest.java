/*
 * Calls confirmPhone with a phone and an optional code and yields no result. The API version and
 * key are read from string resources at construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Without a code the server sends one to the phone; with the code it confirms the phone.
 */
public class PhoneConfirmRequest extends RetrofitSpiceRequest<Void, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final String mPhone;
    private final String mCode;

    public PhoneConfirmRequest(Context context, String phone, String code) {
        super(Void.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mPhone = phone;
        mCode = code;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().confirmPhone(mApiVersion, mApiKey, mPhone, mCode);
        // Void has no instances, so null is the only possible return. Success means confirmPhone
        // returned without throwing; an exception from it reaches the listener's failure callback
        // instead.
        return null;
    }
}
