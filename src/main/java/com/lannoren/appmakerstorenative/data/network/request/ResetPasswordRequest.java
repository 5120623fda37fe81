/*
 * Sends a new password, code and phone to resetPassword and returns no data. Resource strings are
 * resolved in the constructor, and loadDataFromNetwork only forwards the stored values.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Sets a new password with the code sent to the phone.
 */
public class ResetPasswordRequest extends RetrofitSpiceRequest<Void, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final String mPassword;
    private final String mCode;
    private final String mPhone;

    /**
     * The parameters run password, code, phone, and the API call keeps that order. Swapping two of
     * these String arguments would still compile but would send wrong values.
     */
    public ResetPasswordRequest(Context context, String password, String code, String phone) {
        super(Void.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mPassword = password;
        mCode = code;
        mPhone = phone;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().resetPassword(mApiVersion, mApiKey, mPassword, mCode, mPhone);
        return null;
    }
}
