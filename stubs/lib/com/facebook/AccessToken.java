// Stand-in for the Facebook SDK: a sign-in token; there is no sign-in service here, so none exists; see README.
package com.facebook;

public final class AccessToken {

    private final String mToken;
    private final String mUserId;

    private AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
