package com.lannoren.appmakerstorenative.fragments.login;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Refreshes the stored user from the server. The request writes the user into the user realm, so
 * screens listening to it update themselves.
 */
public class LoginUpdateUserInfo {
    private final Context mContext;
    private final AppSpiceManager mSpiceManager;

    public LoginUpdateUserInfo(Context context, AppSpiceManager spiceManager) {
        mContext = context;
        mSpiceManager = spiceManager;
    }

    public void updateUserFromServer() {
        mSpiceManager.execute(new LoginShowProfileRequest(mContext), new RequestListener<RealmUser>() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(RealmUser realmUser) {
            }
        });
    }
}
