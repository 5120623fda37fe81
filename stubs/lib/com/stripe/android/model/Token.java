// Stand-in for Stripe: a card token; none is ever made here; see README.
package com.stripe.android.model;

public final class Token {

    private final String mId;

    private Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
