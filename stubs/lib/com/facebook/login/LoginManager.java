// Stand-in for the Facebook SDK: sign-in; there is no sign-in service here, so log-in brings no token; see README.
package com.facebook.login;

import android.support.v4.app.Fragment;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
    }

    public void logOut() {
    }
}
