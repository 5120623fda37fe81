// Stand-in for PayPal: a confirmed payment; none can be made here (PaymentActivity only cancels); see README.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentConfirmation implements Parcelable {

    private final ProofOfPayment mProofOfPayment;

    private PaymentConfirmation(String paymentId) {
        mProofOfPayment = new ProofOfPayment(paymentId);
    }

    public ProofOfPayment getProofOfPayment() {
        return mProofOfPayment;
    }

    /**
     * Gives only {"id": ...}, while the PayPal SDK nests the payment under "response" beside
     * "client" and "response_type".
     */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject().put("id", mProofOfPayment.getPaymentId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProofOfPayment.getPaymentId());
    }
}
