// Stand-in for PayPal: what a payment asks for (amount, currency, description, intent, address); see README.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public final class PayPalPayment implements Parcelable {

    public static final String PAYMENT_INTENT_SALE = "sale";

    private final BigDecimal mAmount;
    private final String mCurrency;
    private final String mDescription;
    private final String mIntent;
    private ShippingAddress mShippingAddress;

    public PayPalPayment(BigDecimal amount, String currency, String shortDescription, String paymentIntent) {
        mAmount = amount;
        mCurrency = currency;
        mDescription = shortDescription;
        mIntent = paymentIntent;
    }

    public PayPalPayment providedShippingAddress(ShippingAddress address) {
        mShippingAddress = address;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAmount == null ? null : mAmount.toPlainString());
        dest.writeString(mCurrency);
        dest.writeString(mDescription);
        dest.writeString(mIntent);
        dest.writeParcelable(mShippingAddress, flags);
    }

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel in) {
            String amount = in.readString();
            PayPalPayment p = new PayPalPayment(amount == null ? null : new BigDecimal(amount),
                    in.readString(), in.readString(), in.readString());
            return p.providedShippingAddress(in.readParcelable(ShippingAddress.class.getClassLoader()));
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };
}
