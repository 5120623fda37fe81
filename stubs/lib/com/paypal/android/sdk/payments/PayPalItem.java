// Stand-in for PayPal: one line of a payment; see README.
package com.paypal.android.sdk.payments;

import java.math.BigDecimal;

public final class PayPalItem {

    private final String mName;
    private final Integer mQuantity;
    private final BigDecimal mPrice;
    private final String mCurrency;
    private final String mSku;

    public PayPalItem(String name, Integer quantity, BigDecimal price, String currency, String sku) {
        mName = name;
        mQuantity = quantity;
        mPrice = price;
        mCurrency = currency;
        mSku = sku;
    }
}
