/*
 * Posts type and login as form fields to users/password/code to start a password reset, reporting
 * only success or failure.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Asks for a password reset code; type 1 sends it to the phone given as login.
 */
public class ForgotPasswordRequest extends RetrofitSpiceRequest<Void, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final int mType;
    private final String mLogin;

    public ForgotPasswordRequest(Context context, int type, String login) {
        super(Void.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mType = type;
        mLogin = login;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // The int type goes out as decimal text, and a null login drops its field from the form.
        // Any non-2xx reply throws into the failure path.
        getService().forgotPassword(mApiVersion, mApiKey, mType, mLogin);
        return null;
    }
}
