// Stand-in for PayPal: the address a payment ships to; see README.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public final class ShippingAddress implements Parcelable {

    /**
     * Keeps only line1; the SDK's ShippingAddress also has recipient, city, state, postal code and
     * country code.
     */
    private String mLine1;

    public ShippingAddress line1(String line1) {
        mLine1 = line1;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLine1);
    }

    public static final Creator<ShippingAddress> CREATOR = new Creator<ShippingAddress>() {
        @Override
        public ShippingAddress createFromParcel(Parcel in) {
            return new ShippingAddress().line1(in.readString());
        }

        @Override
        public ShippingAddress[] newArray(int size) {
            return new ShippingAddress[size];
        }
    };
}
