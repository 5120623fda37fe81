package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

/**
 * Loads the logged-in user's profile and stores it as the user realm's only user.
 */
public class LoginShowProfileRequest extends RetrofitSpiceRequest<RealmUser, LannorenApi> {
    private final String mApiVersion;
    private final String mApiKey;

    public LoginShowProfileRequest(Context context) {
        super(RealmUser.class, LannorenApi.class);
        mApiVersion = context.getString(R.string.api_version);
        mApiKey = context.getString(R.string.api_key);
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {
        String token = UserToken.getStaticToken();
        return store(getService().getUserProfile(mApiVersion, mApiKey), token);
    }

    /** An answer that arrives after a logout (no token, or not the one it was sent with) stores nothing. */
    static RealmUser store(final RealmUser user, final String token) {
        Realm realm = RealmUtils.getUserRealm();
        try {
            realm.executeTransaction(r -> {
                // checked inside the transaction: a logout has cleared the token already, or clears this user after it
                if (token == null || !token.equals(UserToken.getStaticToken())) return;
                RealmUser old = r.where(RealmUser.class).findFirst();
                if (old != null) {
                    old.deleteCascade();
                }
                r.copyToRealm(user);
            });
        } finally {
            realm.close();
        }
        return user;
    }
}
