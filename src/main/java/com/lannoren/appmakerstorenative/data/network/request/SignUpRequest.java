/*
 * Sends a SignUpModel to signUp and returns the UserToken from the answer. The API version and key
 * come from string resources at construction, and the model is passed on unchanged. The call runs
 * in loadDataFromNetwork on RoboSpice's worker thread, so any exception from signUp reaches the
 * listener's failure callback.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Creates a user and logs it in.
 */
public class SignUpRequest extends RetrofitSpiceRequest<UserToken, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final SignUpModel mModel;

    public SignUpRequest(Context context, SignUpModel model) {
        super(UserToken.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mModel = model;
    }

    @Override
    public UserToken loadDataFromNetwork() throws Exception {
        return getService().signUp(mApiVersion, mApiKey, mModel);
    }
}
