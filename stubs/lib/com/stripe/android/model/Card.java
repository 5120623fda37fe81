// Stand-in for Stripe: card details with basic checks (Luhn number, expiry not past, 3-4 digit CVC); see README.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        mNumber = number == null ? null : number.replaceAll("[\\s-]", "");
        mExpMonth = expMonth;
        mExpYear = expYear == null || expYear >= 100 ? expYear : Integer.valueOf(2000 + expYear);
        mCvc = cvc == null ? null : cvc.trim();
    }

    public boolean validateCard() {
        // Any brand passes with a 3 or 4 digit CVC here; Stripe requires 4 digits for American
        // Express and 3 for other known brands.
        return validateNumber() && validateExpiryDate() && (mCvc == null || mCvc.matches("\\d{3,4}"));
    }

    private boolean validateNumber() {
        if (mNumber == null || !mNumber.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = mNumber.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = mNumber.charAt(i) - '0';
            if (k % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private boolean validateExpiryDate() {
        if (mExpMonth == null || mExpYear == null || mExpMonth < 1 || mExpMonth > 12) return false;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return mExpYear > year || (mExpYear == year && mExpMonth >= now.get(Calendar.MONTH) + 1);
    }
}
