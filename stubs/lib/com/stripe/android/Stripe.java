// Stand-in for Stripe: no payment service here, so createToken always fails (the order stays unpaid); see README.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    /** Answers on the main looper with an error: card payments cannot be made here. */
    public void createToken(Card card, TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onError(new Exception("Card payments are not available: no payment service is connected.")));
    }
}
