// Stand-in for PayPal: the payment screen; no payment service here, so it finishes at once, cancelled (unpaid); see README.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = Activity.RESULT_FIRST_USER + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(getIntent().getParcelableExtra(EXTRA_PAYMENT) == null ? RESULT_EXTRAS_INVALID : RESULT_CANCELED);
        finish();
    }
}
