package com.lannoren.appmakerstorenative.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;

import java.util.Arrays;

/**
 * Facebook login for one screen: the app's own Facebook app id, else the domain's.
 */
public class FacebookManager {

    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();
    private String mAppId;

    public FacebookManager(FragmentActivity activity) {
        AppCredentials credentials = AppCredentials.getInstance();
        if (credentials != null) {
            mAppId = credentials.getFacebookAppId();
            if (TextUtils.isEmpty(mAppId)) mAppId = credentials.getDomainFbAppId();
        }
        if (hasActiveAppId()) {
            FacebookSdk.setApplicationId(mAppId);
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
    }

    public boolean hasActiveAppId() {
        return !TextUtils.isEmpty(mAppId);
    }

    /**
     * Starts the Facebook login from the fragment; the tracker hears the new token.
     */
    public void startTracking(Fragment fragment, AccessTokenTracker tracker) {
        tracker.startTracking();
        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "email"));
    }

    public void deliverActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void logout(Context context) {
        // The SDK must be initialised before its LoginManager is used (a second call does nothing).
        FacebookSdk.sdkInitialize(context);
        LoginManager.getInstance().logOut();
    }
}
