/*
 * Sends the old and new passwords as form fields to users/me/password. Both strings are held from
 * construction until the background run.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Changes the logged-in user's password.
 */
public class ChangePasswordRequest extends RetrofitSpiceRequest<Void, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final String mOldPassword;
    private final String mPassword;

    public ChangePasswordRequest(Context context, String oldPassword, String password) {
        super(Void.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mOldPassword = oldPassword;
        mPassword = password;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // The raw Response is dropped. Success means the call returned without a RetrofitError;
        // any non-2xx status surfaces as a failure instead.
        getService().changePassword(mApiVersion, mApiKey, mOldPassword, mPassword);
        return null;
    }
}
