/*
 * Sends the SignUpModel to updateUser and stores the returned RealmUser through
 * LoginShowProfileRequest.store. That method replaces the stored user unless the token has changed
 * in the meantime.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Saves the profile fields of the model and stores the user the server returns.
 */
public class UpdateUserRequest extends RetrofitSpiceRequest<RealmUser, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;
    private final SignUpModel mModel;

    public UpdateUserRequest(Context context, SignUpModel model) {
        super(RealmUser.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
        mModel = model;
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {
        // The token is read before the network call so that store can compare it with the token
        // current when the answer arrives. If a logout happens during the call, store skips
        // saving, but the user is still returned to the listener.
        String token = UserToken.getStaticToken();
        return LoginShowProfileRequest.store(getService().updateUser(mApiVersion, mApiKey, mModel), token);
    }
}
