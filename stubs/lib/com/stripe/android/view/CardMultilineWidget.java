// Stand-in for Stripe: card entry with three fields (child 0 number, 1 expiry MM/YY, 2 CVC); see README.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardMultilineWidget extends LinearLayout {

    private final EditText mNumber;
    private final EditText mExpiry;
    private final EditText mCvc;

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mNumber = field("Card number", InputType.TYPE_CLASS_NUMBER);
        mExpiry = field("MM/YY", InputType.TYPE_CLASS_DATETIME);
        mCvc = field("CVC", InputType.TYPE_CLASS_NUMBER);
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    /** The entered card, or null while a field is empty or the expiry is not MM/YY. */
    public Card getCard() {
        String number = mNumber.getText().toString().trim();
        String cvc = mCvc.getText().toString().trim();
        String[] expiry = mExpiry.getText().toString().trim().split("/");
        // Only empty fields and the MM/YY shape are checked here; Stripe's widget also returns
        // null when the number, date or CVC fails validation, so callers still need validateCard.
        if (number.isEmpty() || cvc.isEmpty() || expiry.length != 2
                || !expiry[0].trim().matches("\\d{1,2}") || !expiry[1].trim().matches("\\d{2}|\\d{4}")) {
            return null;
        }
        return new Card(number, Integer.valueOf(expiry[0].trim()), Integer.valueOf(expiry[1].trim()), cvc);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mNumber.setEnabled(enabled);
        mExpiry.setEnabled(enabled);
        mCvc.setEnabled(enabled);
    }
}
