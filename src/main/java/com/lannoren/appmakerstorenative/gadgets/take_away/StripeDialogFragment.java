/*
 * Shows a dialog that cannot be dismissed by back or an outside tap, where the user enters card
 * details. The details are turned into a Stripe token using the publishable key from the
 * fragment's arguments, and the token id goes back to the target fragment. Purchase validates the
 * card and requests the token asynchronously. On success the token id is delivered with RESULT_OK;
 * on error a message is shown and input is re-enabled. Cancel reports RESULT_CANCELED with no
 * data. Both results go to the target fragment's onActivityResult with STRIPE_DIALOG_REQUEST_CODE
 * and then dismiss the dialog, so a target fragment must be set before the dialog is shown.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

public class StripeDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String STRIPE_PUBLISHABLE_KEY_ARG = "stripe_publishable_key_arg";
    public static final String STRIPE_TOKEN_ARG = "stripe_token_arg";
    public static final int STRIPE_DIALOG_REQUEST_CODE = 784583;
    private CardMultilineWidget cardInputWidget;
    private ProgressBar progressBar;
    private Button btnPurchase;
    private Button btnCancel;
    private boolean cancelled;

    /**
     * The key is passed in the arguments Bundle so it is still available when the system recreates
     * the fragment.
     */
    public static StripeDialogFragment newInstance(String stripePublishableKey) {
        Bundle args = new Bundle();
        args.putString(STRIPE_PUBLISHABLE_KEY_ARG, stripePublishableKey);
        StripeDialogFragment fragment = new StripeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stripe_dialog, container, false);
        btnPurchase = (Button) view.findViewById(R.id.btnPurchase);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        cardInputWidget = (CardMultilineWidget) view.findViewById(R.id.cardInputWidget);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btnPurchase.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        getDialog().setTitle(getString(R.string.take_away_stripe_dialog_title));
        // Because the dialog is not cancelable, the Cancel button is the only way to close it
        // without a token.
        setCancelable(false);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                // The flag is set before the result goes out, so a token callback that arrives
                // later returns without sending anything.
                cancelled = true;
                sendResultToActivity(null);
                break;
            case R.id.btnPurchase:
                retrieveToken();
                break;
        }
    }

    private void retrieveToken() {
        Card card = cardInputWidget.getCard();
        // A null card or a card that fails validateCard ends the tap without any message, and the
        // buttons stay enabled.
        if (card == null) return;
        if (card.validateCard()) {
            String stripePublishableKey = getArguments().getString(STRIPE_PUBLISHABLE_KEY_ARG);
            Stripe stripe = new Stripe(getActivity(), stripePublishableKey);
            // Purchase and the card input are disabled while the token is pending, so a second tap
            // cannot start another request. Cancel stays enabled; a token that arrives after it is
            // dropped, so the target gets only the cancel result.
            enableButtons(false);
            stripe.createToken(
                    card,
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            if (cancelled) return;
                            sendResultToActivity(token);
                            enableButtons(true);
                        }

                        // On error the entered card stays in the widget and Purchase is enabled
                        // again, so the user can correct the details and retry.
                        public void onError(Exception error) {
                            Toaster.showError(getActivity(), error.getLocalizedMessage());
                            enableButtons(true);
                        }
                    }
            );
        }
    }

    private void enableButtons(boolean enabled) {
        if (enabled) {
            progressBar.setVisibility(View.INVISIBLE);
            cardInputWidget.setEnabled(true);
            btnPurchase.setEnabled(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            cardInputWidget.setEnabled(false);
            btnPurchase.setEnabled(false);
        }
    }

    /**
     * A null token means cancel and sends no intent. Otherwise only the token's id string is sent
     * under STRIPE_TOKEN_ARG, not the Token object. getTargetFragment is used without a null
     * check, so the target must have been set.
     */
    private void sendResultToActivity(Token token) {
        if (token == null) {
            getTargetFragment().onActivityResult(STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        } else {
            Intent data = new Intent();
            data.putExtra(STRIPE_TOKEN_ARG, token.getId());
            getTargetFragment().onActivityResult(STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_OK, data);
        }
        dismiss();
    }
}
