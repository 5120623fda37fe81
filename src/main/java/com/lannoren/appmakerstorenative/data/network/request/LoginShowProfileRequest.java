package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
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
        return store(getService().getUserProfile(mApiVersion, mApiKey));
    }

    static RealmUser store(final RealmUser user) {
        Realm realm = RealmUtils.getUserRealm();
        try {
            realm.executeTransaction(r -> {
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
