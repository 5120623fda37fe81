/*
 * Finishes a take-away order. onCreate reads the payment method, currency and gadget id from the
 * arguments and checks the PayPal or Stripe setup. onViewCreated then asks the server to process
 * the cart, and paymentsRequest branches to PayPal checkout, a Stripe dialog, a points purchase or
 * an invoice request. PayPal and Stripe results return through onActivityResult, keyed by request
 * code. Outcomes end in setSuccessMessage, which clears the session token and stored cart, or in
 * setErrorMessage. A second HTTPS spice manager, started in onCreate and stopped in onDestroy,
 * carries the points and Stripe purchases; other requests use the base fragment's manager.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.OnBackPressedListener;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.network.ApiSpiceHttpsService;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayPointsPurchaseRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessCartRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessPaypalCartRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayRequestInvoiceRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayStripePurchaseRequest;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmCart;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.SettingsTexts;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.utils.ShareUtils;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ShippingAddress;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TakeAwayPaymentFragment extends BaseAppFragment implements OnBackPressedListener, View.OnClickListener {

    /**
     * With the three-character ellipsis appended, a shortened description is 33 characters long.
     */
    private static final int COMPLEX_ITEM_NAME_LENGTH = 30;
    /**
     * These keys are compared with the ARG_PAYMENT argument; paymentsRequest treats any other
     * value as an invoice order.
     */
    public static final String PAYMENT_PAYPAL = "paypal";
    public static final String PAYMENT_STRIPE = "stripe";
    public static final String PAYMENT_POINTS = "points";

    private String mPayment;
    private String mSubmittedOrderText;
    private long mGadgetId;
    private AppSpiceManager mAppSpiceHttpsManager;
    private TextView tvMessage;
    private View btnShare;
    private String mCurrency;
    /**
     * Set in onCreate and read in onViewCreated, so onCreate must run first. Only one check runs
     * per payment method, so at most one of the two flags is true.
     */
    private boolean mNoPaypalConfig;
    private boolean mNoStripeConfig;
    /**
     * When true, a successful order closes the hosting activity right after the success message is
     * shown.
     */
    private boolean mApplyFFG;

    /**
     * onActivityResult treats every request code other than the Stripe dialog's as a PayPal
     * result, so this value is not compared there.
     */
    private static final int REQUEST_PAY = 1;

    public static TakeAwayPaymentFragment newInstance() {
        return new TakeAwayPaymentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        extractArgs();
        createHttpsManager();

        // Only PayPal and Stripe need setup before the view exists; points and invoice orders go
        // straight to processCart.
        switch (mPayment) {
            case PAYMENT_PAYPAL:
                startPaypalService();
                break;
            case PAYMENT_STRIPE:
                checkStripe();
                break;
        }
    }

    private void createHttpsManager() {
        // Bound to ApiSpiceHttpsService and tied to the activity; onDestroy calls shouldStop on
        // it.
        mAppSpiceHttpsManager = new AppSpiceManager(ApiSpiceHttpsService.class);
        mAppSpiceHttpsManager.start(getActivity());
    }

    private void extractArgs() {
        Bundle args = getArguments();
        // The keys come from TakeAwayProcessOrderFragment, which builds these arguments;
        // goToRequestInvoice reads GADGET_ID again from the same bundle.
        mPayment = args.getString(TakeAwayProcessOrderFragment.ARG_PAYMENT);
        mCurrency = args.getString(TakeAwayProcessOrderFragment.ARG_CURRENCY);
        mGadgetId = args.getLong(TakeAwayProcessOrderFragment.GADGET_ID);
    }

    private void checkStripe() {
        AppCredentials appCredentials = AppCredentials.getInstance();
        // Missing credentials and an empty public key both count as not configured.
        mNoStripeConfig = TextUtils.isEmpty(appCredentials != null ? appCredentials.getStripePublicKey() : null);
    }

    private void startPaypalService() {
        String paypalClientId = RealmAppStatus.getInstance().getPaypalClientId();
        // The service must be running with this live configuration before PaymentActivity is
        // launched later. An empty client id skips the service and sets the flag, so no cart
        // request is sent.
        if (!TextUtils.isEmpty(paypalClientId)) {
            PayPalConfiguration config = new PayPalConfiguration()
                    .environment(PayPalConfiguration.ENVIRONMENT_LIVE)
                    .clientId(paypalClientId);

            Intent intent = new Intent(getActivity(), PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            getActivity().startService(intent);
        } else {
            mNoPaypalConfig = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_take_away_finish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvMessage = (TextView) view.findViewById(R.id.tvMessage);

        btnShare = view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(this);

        initSettings();

        // The cart is sent to the server only when the chosen provider is configured; otherwise
        // the matching not-configured message is shown and no request is made.
        if (mNoPaypalConfig) {
            setErrorMessage(R.string.take_away_error_paypal_not_configured);
        } else if (mNoStripeConfig) {
            setErrorMessage(R.string.take_away_error_stripe_not_configured);
        } else {
            processCart();
        }
    }

    private void initSettings() {
        RealmGadget gadget = getRealm().where(RealmGadget.class)
                .equalTo("id", mGadgetId).findFirst();
        // Both fields are set only when the settings carry a texts object. Otherwise they stay
        // false and null, so success shows the built-in take_away_payed string and keeps the
        // activity open.
        SettingsTexts texts = gadget.getSettings().getTexts();
        if (texts != null) {
            mApplyFFG = gadget.getSettings().isApplyFFG();
            mSubmittedOrderText = texts.getOrderSubmitted();
        }
    }

    private void processCart() {
        // Progress stays on until setSuccessMessage or setErrorMessage stops it.
        startProgress();

        // The server must accept the cart for this payment method before any payment-specific
        // request; only on success does paymentsRequest pay for or invoice it.
        getSpiceManager().execute(new TakeAwayProcessCartRequest(getActivity(), mGadgetId, mPayment), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void result) {
                paymentsRequest();
            }

            @Override
            public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                super.onRequestFailure(errorCode, errorResponse);
                setErrorMessage();
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                setErrorMessage();
            }
        });
    }

    private void paymentsRequest() {
        switch (mPayment) {
            case PAYMENT_PAYPAL:
                getCartItems();
                break;
            case PAYMENT_POINTS:
                confirmPointsPayment();
                break;
            case PAYMENT_STRIPE:
                showStripeDialog();
                break;
            default:
                goToRequestInvoice();
                break;
        }
    }

    private void confirmPointsPayment() {
        // This listener is not a BaseErrorRequestListener, so a failure or missing network only
        // reaches setErrorMessage here.
        mAppSpiceHttpsManager.execute(new TakeAwayPointsPurchaseRequest(getActivity(), mGadgetId), new AppSpiceManager.ErrorRequestListener<Void>() {
            @Override
            public void onRequestSuccess(Void result) {
                setSuccessMessage();
            }

            @Override
            public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                setErrorMessage();
            }

            @Override
            public void onNoNetwork() {
                setErrorMessage();
            }
        });
    }

    private void showStripeDialog() {
        // Setting this fragment as target sends the dialog's result to onActivityResult under
        // STRIPE_DIALOG_REQUEST_CODE.
        StripeDialogFragment dialogFragment = StripeDialogFragment.newInstance(AppCredentials.getInstance().getStripePublicKey());
        dialogFragment.setTargetFragment(this, StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE);
        dialogFragment.show(getFragmentManager(), StripeDialogFragment.class.getSimpleName());
    }

    private void getCartItems() {
        startProgress();

        // Fetches the order with its total and items, which are needed to build the PayPal
        // payment.
        getSpiceManager().execute(new TakeAwayShowCartItemsRequest(getActivity(), mGadgetId), new BaseErrorRequestListener<TakeAwayOrder>(getActivity()) {

            @Override
            public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                super.onRequestFailure(errorCode, errorResponse);

                setErrorMessage();
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();

                setErrorMessage();
            }

            @Override
            public void onRequestSuccess(TakeAwayOrder result) {
                createPaypalRequestAndProcess(result);
            }
        });
    }

    private void confirmStripePayment(String stripeToken) {
        mAppSpiceHttpsManager.execute(new TakeAwayStripePurchaseRequest(getActivity(), mGadgetId, stripeToken), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void result) {
                setSuccessMessage();
            }

            @Override
            public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                super.onRequestFailure(errorCode, errorResponse);
                setErrorMessage();
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                setErrorMessage();
            }
        });
    }

    private void createPaypalRequestAndProcess(TakeAwayOrder result) {
        // The charged amount is the server's total price, not a sum of the item prices below.
        BigDecimal totalPrice = new BigDecimal(result.totalPrice);

        List<OrderItem> orderItems = result.items;
        ArrayList<PayPalItem> paypalItems = new ArrayList<>(orderItems.size());
        // Description format, for Pizza x2 with Cheese x2 and Cola x1: "Pizza: 2(Cheese: 2),Cola: 1".
        // Options, each with its own quantity, are comma-separated inside parentheses. Top-level
        // items are comma-separated by the counter i. A longer text is cut to 30 characters and
        // ends in "...".
        StringBuilder bigItemBuilder = new StringBuilder();
        int i = 0;
        for (OrderItem item : orderItems) {
            float basePrice;
            // A chosen size has its own price, which replaces the item's base price.
            if (item.size != null) {
                basePrice = item.size.getPrice();
            } else {
                basePrice = item.price;
            }
            String productName = item.product.getName();
            // The item id, as text, serves as the PayPal SKU.
            PayPalItem paypalItem = new PayPalItem(productName, item.quantity, new BigDecimal(basePrice), mCurrency, String.valueOf(item.itemId));
            paypalItems.add(paypalItem);

            // An empty sub-product list counts as no options, so no "()" pair is written even
            // though the loop below runs.
            boolean hasOptions = item.subProducts != null && item.subProducts.size() > 0;

            bigItemBuilder.append(productName);
            bigItemBuilder.append(": ");
            bigItemBuilder.append(item.quantity);

            if (hasOptions) {
                bigItemBuilder.append("(");
            }

            if (item.subProducts != null) {
                for (OrderItem option : item.subProducts) {
                    // Option lines are named after their parent, e.g. "Pizza - Cheese".
                    String name = productName + " - " + option.subProduct.getName();
                    paypalItem = new PayPalItem(name, option.quantity, new BigDecimal(option.price), mCurrency, String.valueOf(option.itemId));
                    paypalItems.add(paypalItem);
                    bigItemBuilder.append(option.subProduct.getName());
                    bigItemBuilder.append(": ");
                    bigItemBuilder.append(option.quantity);
                    // A comma follows each option unless it equals the list's last element.
                    if (!item.subProducts.get(item.subProducts.size() - 1).equals(option)) {
                        bigItemBuilder.append(",");
                    }
                }
            }
            if (hasOptions) {
                bigItemBuilder.append(")");
            }

            i++;

            // With three items, i reaches 1 and 2 after the first two, so commas follow them;
            // after the third i equals the size and no comma is added.
            if (i != orderItems.size()) {
                bigItemBuilder.append(",");
            }
        }

        // "Pizza: 2(Cheese: 2),Cola: 1" has 27 characters and is kept whole; a 40-character text
        // keeps its first 30 and gains "...".
        if (bigItemBuilder.length() > COMPLEX_ITEM_NAME_LENGTH) {
            bigItemBuilder.setLength(COMPLEX_ITEM_NAME_LENGTH);
            bigItemBuilder.append("...");
        }

        // The sale intent asks PayPal to take the payment at once, with the built text as the
        // short description.
        PayPalPayment payment = new PayPalPayment(totalPrice, mCurrency, bigItemBuilder.toString(),
                PayPalPayment.PAYMENT_INTENT_SALE);

        // The optional "address" argument fills only the first line of the pre-filled shipping
        // address.
        String address = getArguments().getString("address", null);
        if (address != null) {
            ShippingAddress shippingAddress = new ShippingAddress().line1(address);
            payment.providedShippingAddress(shippingAddress);
        }

        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        // PayPal's result comes back to onActivityResult with REQUEST_PAY.
        startActivityForResult(intent, REQUEST_PAY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The Stripe code is checked first; every other request code is handled as a PayPal
        // result.
        if (requestCode == StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Result codes other than OK and CANCELED leave the screen unchanged.
                String stripeToken = result.getStringExtra(StripeDialogFragment.STRIPE_TOKEN_ARG);
                confirmStripePayment(stripeToken);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setErrorMessage(R.string.take_away_error_payment_canceled);
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                        result.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        // The JSON log comes first in the try, so a JSONException from it skips
                        // confirmPaypalPayment and is only logged.
                        Log.i("paymentExample", confirm.toJSONObject().toString(4));
                        // The PayPal payment id from the proof of payment is what the server uses
                        // to finish the order.
                        confirmPaypalPayment(confirm.getProofOfPayment().getPaymentId());
                    } catch (JSONException e) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "The user canceled.");
                setErrorMessage(R.string.take_away_error_payment_canceled);
            }
            else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                setErrorMessage();
            } else {
                setErrorMessage();
            }
        }
    }

    private void confirmPaypalPayment(String paymentId) {
        // The server matches the PayPal payment id to the cart of this gadget before the order
        // counts as paid.
        getSpiceManager().execute(new TakeAwayProcessPaypalCartRequest(getActivity(), mGadgetId, paymentId), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void result) {
                setSuccessMessage();
            }

            @Override
            public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                super.onRequestFailure(errorCode, errorResponse);
                setErrorMessage();
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                setErrorMessage();
            }
        });
    }

    private void goToRequestInvoice() {
        // The gadget id is read from the arguments again and equals mGadgetId.
        getSpiceManager().execute(new TakeAwayRequestInvoiceRequest(getActivity(), getArguments().getLong(TakeAwayProcessOrderFragment.GADGET_ID)), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                setErrorMessage();
            }

            @Override
            public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                super.onRequestFailure(errorCode, errorResponse);
                setErrorMessage();
            }

            @Override
            public void onRequestSuccess(Void result) {
                setSuccessMessage();
            }
        });
    }

    private void setSuccessMessage() {
        // The session token and stored cart are cleared only here, so a failed or cancelled
        // payment leaves both in place.
        super.stopProgress(false);
        SessionToken.clearSessionToken();
        RealmCart.clear();
        if (!TextUtils.isEmpty(mSubmittedOrderText)) {
            tvMessage.setText(mSubmittedOrderText);
        } else {
            tvMessage.setText(R.string.take_away_payed);
        }
        tvMessage.setVisibility(View.VISIBLE);
        // The share button is shown only after a successful order.
        btnShare.setVisibility(View.VISIBLE);

        if (mApplyFFG) {
            getActivity().finish();
        }
    }

    private void setErrorMessage() {
        setErrorMessage(R.string.take_away_error_payment_error);
    }

    /**
     * Takes a string resource id. Unlike success, it leaves the session, the cart and the share
     * button as they are.
     */
    private void setErrorMessage(int message) {
        super.stopProgress(true);
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
    }

    private void stopPaypalService() {
        // Runs for every payment method, including those that never started the PayPal service.
        getActivity().stopService(new Intent(getActivity(), PayPalService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPaypalService();

        // Null only if onCreate never ran far enough to create the manager.
        if (mAppSpiceHttpsManager != null) {
            mAppSpiceHttpsManager.shouldStop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button and the back button both go to the products tab instead of the
            // previous screen.
            returnToStore();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnToStore() {
        if (getActivity() instanceof BottomBarController.BottomBarInteractionListener) {
            ((BottomBarController.BottomBarInteractionListener)getActivity()).openFragmentById(R.id.btnProducts);
        }
    }

    @Override
    public boolean onBackPressed() {
        returnToStore();
        // Returns true, so back is consumed even when the activity is not a
        // BottomBarInteractionListener and nothing happens.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnShare) {
            // The gadget is looked up again by id to get its title for the share text.
            RealmGadget gadget = getRealm().where(RealmGadget.class)
                    .equalTo("id", mGadgetId).findFirst();
            String title = gadget.getTitle();
            String link = "https://apps.example/appm/" + getString(R.string.api_key);
            // The shared text is the formatted share_order_text with the gadget title, followed by
            // a space and the link.
            String content = getString(R.string.share_order_text, title) + " " + link;
            ShareUtils.shareText(getActivity(), content);
        }
    }
}
