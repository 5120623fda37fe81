// Stand-in for the Facebook SDK: watches the current token, which never changes here; see README.
package com.facebook;

public abstract class AccessTokenTracker {

    private boolean mTracking;

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        mTracking = true;
    }

    public void stopTracking() {
        mTracking = false;
    }
}
