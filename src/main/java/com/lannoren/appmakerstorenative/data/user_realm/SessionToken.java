package com.lannoren.appmakerstorenative.data.user_realm;

import java.util.UUID;

/**
 * Names this app session to the server (it keys the session's carts). Made on first use; a
 * cleared token gives a new session.
 */
public class SessionToken {

    private static String sToken;

    public static synchronized String getStaticToken() {
        if (sToken == null) {
            sToken = UUID.randomUUID().toString();
        }
        return sToken;
    }

    public static synchronized void clearStaticToken() {
        sToken = null;
    }

    /**
     * After a paid order the cart starts anew.
     */
    public static void clearSessionToken() {
        clearStaticToken();
    }
}
