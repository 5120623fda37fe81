/*
 * Exchanges a login and password for a UserToken. The version and key are read from string
 * resources when the request is built, so the Context is needed only in the constructor.
 * loadDataFromNetwork hands all four strings to LannorenApi.login, and any exception from that
 * call reaches the listener's failure callback.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Logs in with a login or phone and a password.
 */
public class LoginRequest extends RetrofitSpiceRequest<UserToken, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final String mLogin;
    private final String mPassword;

    public LoginRequest(Context context, String login, String password) {
        super(UserToken.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mLogin = login;
        mPassword = password;
    }

    @Override
    public UserToken loadDataFromNetwork() throws Exception {
        return getService().login(mApiVersion, mApiKey, mLogin, mPassword);
    }
}
