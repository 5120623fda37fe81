// Stand-in for PayPal: proof of a completed payment; none is ever made here; see README.
package com.paypal.android.sdk.payments;

public final class ProofOfPayment {

    private final String mPaymentId;

    ProofOfPayment(String paymentId) {
        mPaymentId = paymentId;
    }

    public String getPaymentId() {
        return mPaymentId;
    }
}
