/*
 * Drives the take-away checkout step between the cart and payment: it reads the order parcelled in
 * the arguments, builds drop-downs, custom fields, discount and delivery controls from gadget
 * settings, and shows running totals. Every change of selection (drop-down pick, discount result,
 * delivery result) routes back to calcAndSetTotal, which recomputes the sums and refilters the
 * payment spinner. On Continue, processOrder validates in a fixed order, updateOrder sends the
 * cart built by getCartEntity, and on success checkFieldsAndOpenFinishFragment ensures login,
 * profile fields and a saved delivery location before replacing this screen with
 * TakeAwayPaymentFragment. The arguments Bundle is shared state: payment alias, currency and
 * address are written into it and handed on to the payment screen.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ShowUserActivity;
import com.lannoren.appmakerstorenative.adapters.TakeAwayDropDownsAdapter;
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.CreateDeliveryLocationRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayUpdateCartItemsRequest;
import com.lannoren.appmakerstorenative.data.realm.CustomOrderField;
import com.lannoren.appmakerstorenative.data.realm.Discount;
import com.lannoren.appmakerstorenative.data.realm.EndUserField;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.data.realm.TADropDown;
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption;
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.login.LoginUpdateUserInfo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.TagLog;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TakeAwayProcessOrderFragment extends TakeAwayBaseFragment implements View.OnClickListener, TakeAwayDeliveryChooserFragment.DeliveryChooserListener {

    public static final int DELIVERY_CHOOSER_REQUEST_CODE = 38;
    public static final String TAG = "TakeAwayCartFragment";
    public static final String TAG_FRAGMENT_PROCESS_ORDER = "tag_fragment_process_order";

    private TextView tvDiscount;
    private TextView tvDiscountLabel;
    private TextView tvTotalPay;
    private TextView tvDeliveryPrice;
    private TextView tvDeliveryPriceLabel;
    private TextView tvDeliveryTypeTitle;
    private TextView tvAdditionalDiscount;
    private TextView btnAdditionalDiscount;
    private TextView tvAdditionalDiscountLabel;
    private Spinner spinnerPaymentSolution;
    private TextView tvPaymentSolutionForOneItem;
    private LinearLayout llCustomFields;
    private TextView tvTaxLabel;
    private TextView tvTax;
    private TextView tvOrderTotal;
    private MaterialEditText etBlockText;
    private LinearLayout llAdditionalFields;
    private LinearLayout llDropDowns;

    private Button btnContinue;
    private Button btnChooseDeliveryType;

    /**
     * Order parcelled in by newInstance; its items drive both the totals and the quantities sent
     * in the cart.
     */
    private TakeAwayOrder mTakeAwayOrder;
    /**
     * Set true by checkFieldsAndOpenFinishFragment when it prompts for login or profile data, and
     * false by checkIfUserAuthorized.
     */
    private boolean mAutoCompleteProcessing;
    /**
     * True only when the obligatory order fields include "delivery_type"; gates the delivery
     * chooser, the delivery check in processOrder and the delivery type sent in the cart.
     */
    private boolean mShowDelivery;
    /**
     * Null until the delivery chooser returns, then "pick_up" or "delivery"; the "delivery" value
     * decides which delivery-related drop-downs count.
     */
    private String mCurrentDeliveryType;
    /**
     * A location with id 0 has not been saved on the server yet; createLocationAndFinish replaces
     * it with the saved one.
     */
    private DeliveryLocation mCurrentDeliveryLocation;
    /**
     * Added to the total before tax; reset to 0 whenever pick-up is chosen.
     */
    private float mCurrentDeliveryPrice;
    /**
     * Last total including tax, kept so processOrder can compare it with the points balance.
     */
    private float mTotalPay;
    /**
     * Standalone copies of the gadget's discounts; stays null when the gadget has none, which
     * makes openDiscountsChooser do nothing.
     */
    private List<Discount> mAdditionalDiscounts;
    /**
     * Its percent feeds calcAndSetTotal and its id is sent in the cart.
     */
    private Discount mSelectedDiscount;

    private boolean mDiscountIsObligatory;
    private boolean mHasPrivacyPolicy;
    private String mPrivacyPolicyText;
    // Empty until initSettings fills them; without gadget settings they stay empty.
    private List<PaymentSolution> mAvailablePaymentSolutions = new ArrayList<>();
    /**
     * Aliases still offered when the total is zero or less; filled once in onCreate.
     */
    private List<String> mOfflinePaymentSolutions;
    /**
     * One holder per gadget drop-down, rebuilt by initDropDowns and read by the totals, the cart
     * and validation.
     */
    private List<DropDownHolder> mDropDownHolders = new ArrayList<>();

    /**
     * Each edit carries its custom field id as a Long tag, set in initAndShowCustomFields.
     */
    private ArrayList<MaterialEditText> mCustomFieldsEdits;
    /**
     * Ids whose edits must not be empty; checked in initValidatorWithSelectedOptions.
     */
    private ArrayList<Long> mObligatoryOrderCustomFieldIds;

    static final String ARG_PAYMENT = "payment";
    static final String ARG_CURRENCY = "currency";
    static final String GADGET_ID = "gadget_id";
    private static final String ARG_DELIVERY_LOCATION = "arg_delivery_location";
    static final String TAKE_AWAY_CART_ITEMS_RESPONSE = "take_away_cart_items_response";
    /**
     * Copied from gadget settings in initSettings; when true, initPaymentSolutions keeps the
     * spinner even for a single solution.
     */
    private boolean mApplyFFG;

    /**
     * Copies the caller's Bundle first, so the payment, currency and address written later land
     * only in this fragment's arguments.
     */
    public static TakeAwayProcessOrderFragment newInstance(Bundle args, TakeAwayOrder takeAwayCartItemsResponse) {
        args = new Bundle(args);
        args.putParcelable(TAKE_AWAY_CART_ITEMS_RESPONSE, takeAwayCartItemsResponse);
        TakeAwayProcessOrderFragment fragment = new TakeAwayProcessOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initOfflinePaymentSolutions();
        // Refreshes the stored user only when a token exists; userHasAllObligatoryFields later
        // reads that stored user.
        if (!TextUtils.isEmpty(UserToken.getStaticToken())) {
            new LoginUpdateUserInfo(getActivity(), getSpiceManager()).updateUserFromServer();
        }
        // Read here, before the view exists, because initViews in onViewCreated needs it to
        // compute totals.
        mTakeAwayOrder = getArguments().getParcelable(TAKE_AWAY_CART_ITEMS_RESPONSE);
    }

    private void initOfflinePaymentSolutions() {
        mOfflinePaymentSolutions = new ArrayList<>();
        mOfflinePaymentSolutions.add("invoice");
        mOfflinePaymentSolutions.add("cash");
        mOfflinePaymentSolutions.add("card_delivery");
        mOfflinePaymentSolutions.add("card_phone");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gadget_take_away_cart_process_order, container, false);
        tvTotalPay = (TextView) v.findViewById(R.id.tvTotalPay);
        tvDiscount = (TextView) v.findViewById(R.id.tvDiscount);
        tvDiscountLabel = (TextView) v.findViewById(R.id.tvDiscountLabel);
        tvTax = (TextView) v.findViewById(R.id.take_away_tax);
        tvTaxLabel = (TextView) v.findViewById(R.id.take_away_tax_label);
        tvOrderTotal = (TextView) v.findViewById(R.id.take_away_total);
        tvDeliveryTypeTitle = (TextView) v.findViewById(R.id.take_away_delivery_type_title);
        spinnerPaymentSolution = (Spinner) v.findViewById(R.id.take_away_payment_solution);
        btnAdditionalDiscount = (TextView) v.findViewById(R.id.take_away_additional_discount);
        tvPaymentSolutionForOneItem = (TextView) v.findViewById(R.id.tvPaymentSolutionForOneItem);

        tvDeliveryPrice = (TextView) v.findViewById(R.id.take_away_delivery_price);
        tvDeliveryPriceLabel = (TextView) v.findViewById(R.id.take_away_delivery_price_label);

        etBlockText = (MaterialEditText) v.findViewById(R.id.edit_text_text_block);
        llCustomFields = (LinearLayout) v.findViewById(R.id.linear_layout_custom_fields);
        llDropDowns = (LinearLayout) v.findViewById(R.id.llDropDowns);

        btnChooseDeliveryType = (Button) v.findViewById(R.id.btnChooseDeliveryType);
        tvAdditionalDiscountLabel = (TextView) v.findViewById(R.id.tvAdditionalDiscountLabel);
        tvAdditionalDiscount = (TextView) v.findViewById(R.id.tvAdditionalDiscount);

        llAdditionalFields = (LinearLayout) v.findViewById(R.id.llAdditionalFields);
        btnContinue = (Button) v.findViewById(R.id.button_continue);
        btnContinue.setOnClickListener(this);
        btnChooseDeliveryType.setOnClickListener(this);

        // With applyFFG set the payment chooser is hidden and labels switch to their _ffg strings.
        if (applyFFG) {
            v.findViewById(R.id.tvPaymentSolutionLabel).setVisibility(View.GONE);
            spinnerPaymentSolution.setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.take_away_total_label)).setText(R.string.order_details_amount_ffg);
            ((TextView) v.findViewById(R.id.tvTotalPayLabel)).setText(R.string.take_away_total_pay_label_ffg);
            tvDiscountLabel.setText(R.string.take_away_discount_ffg);
            btnContinue.setText(R.string.submit_order_ffg);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initSettings must run first: calcAndSetTotal, reached from initViews, iterates the
        // drop-down holders and fills the payment spinner from the solutions initSettings loads.
        initSettings();
        initViews();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle();
        // Prompts for login right away if no token exists; that prompt does not resume submission
        // afterwards.
        checkIfUserAuthorized();
    }

    private void setActionBarTitle() {
        ActionBarUtils.setTitle(getActivity(), getString(applyFFG ? R.string.process_order_ffg : R.string.process_order));
    }

    private void checkIfUserAuthorized() {
        String authToken = UserToken.getStaticToken();
        mAutoCompleteProcessing = false;
        if (TextUtils.isEmpty(authToken)) {
            showLoginDialog(true);
        }
    }

    /**
     * With no gadget settings everything below is skipped, so no delivery, discount, drop-downs or
     * custom fields appear and the payment spinner gets an empty list.
     */
    private void initSettings() {
        GadgetSettings gadgetSettings = getGadgetSettings();
        if (gadgetSettings == null) {
            return;
        }

        mHasPrivacyPolicy = gadgetSettings.isPrivacyPolicy();
        if (mHasPrivacyPolicy) {
            mPrivacyPolicyText = gadgetSettings.getPrivacyPolicyText();
        }
        // Puts currency in the arguments so the payment screen, which receives the same Bundle,
        // can read it.
        getArguments().putString(ARG_CURRENCY, currency);
        if (gadgetSettings.getSettingsObligatoryFields() != null && gadgetSettings.getSettingsObligatoryFields().getOrder() != null) {
            for (RealmString str : gadgetSettings.getSettingsObligatoryFields().getOrder()) {
                // Values other than these three are ignored; "text" shows the text block, which
                // then becomes mandatory in validation.
                switch (str.getValue()) {
                    case "text":
                        etBlockText.setVisibility(View.VISIBLE);
                        break;
                    case "delivery_type":
                        mShowDelivery = true;
                        break;
                    case "discount":
                        mDiscountIsObligatory = true;
                        break;
                }
            }
        }
        mApplyFFG = gadgetSettings.isApplyFFG();
        initDropDowns(gadgetSettings);
        // Must follow the switch above, since it reads mShowDelivery set there.
        initDeliveryTypes();
        initAdditionalDiscounts();
        initAndShowCustomFields(gadgetSettings);
        initPaymentSolutions(gadgetSettings);
    }

    /**
     * Each drop-down gets two views: a spinner row in llDropDowns and a price summary row in
     * llAdditionalFields. Both containers are cleared first so a second call does not duplicate
     * rows; copyFromRealm gives each holder an unmanaged copy.
     */
    private void initDropDowns(GadgetSettings gadgetSettings) {
        @SuppressWarnings("unchecked") List<TADropDown> list = gadgetSettings.getTakeAwayDropDowns();

        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        llDropDowns.removeAllViews();
        llAdditionalFields.removeAllViews();
        mDropDownHolders = new ArrayList<>();
        for (TADropDown dd : list) {
            View topView = inf.inflate(R.layout.fragment_gadget_take_away_process_order_additional_field, llAdditionalFields, false);
            View view = inf.inflate(R.layout.spinner_with_title, llDropDowns, false);
            DropDownHolder holder = new DropDownHolder(topView, view, getRealm().copyFromRealm(dd));
            mDropDownHolders.add(holder);
            llDropDowns.addView(view);
            llAdditionalFields.addView(topView);
        }
    }

    /**
     * Binds one drop-down to its spinner row and summary row, and records the option the user
     * picked.
     */
    private class DropDownHolder implements AdapterView.OnItemSelectedListener {
        TADropDown taDropDown;
        View topView, view;
        TextView tvLabel;
        TextView tvAmount;
        TextView tvTitle;
        TADropDownOption selectedOption;
        Spinner spinner;
        TakeAwayDropDownsAdapter adapter;

        DropDownHolder(View topView, View view, TADropDown taDropDown) {
            this.topView = topView;
            this.view = view;
            this.taDropDown = taDropDown;
            tvTitle = ((TextView) view.findViewById(R.id.tvTitle));
            spinner = ((Spinner) view.findViewById(R.id.spinner));

            tvLabel = ((TextView) topView.findViewById(R.id.tvLabel));
            tvAmount = ((TextView) topView.findViewById(R.id.tvAmount));

            // The summary row starts with the drop-down name and hidden, because setAmount(0)
            // hides it.
            setLabel(taDropDown.getName());
            setAmount(0);

            tvTitle.setText(taDropDown.getName());

            adapter = new TakeAwayDropDownsAdapter(getActivity(), currency);
            spinner.setAdapter(adapter);
            adapter.setData(taDropDown.getOptions());
            spinner.setOnItemSelectedListener(this);
        }

        /**
         * Hides or shows both rows together; calcAndSetTotal uses it for delivery-related
         * drop-downs.
         */
        void setVisible(boolean visible) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
                topView.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                topView.setVisibility(View.GONE);
            }
        }

        /**
         * A colon is appended, so "Sauce" shows as "Sauce:".
         */
        void setLabel(String label) {
            tvLabel.setText(label + ':');
        }

        /**
         * A zero price hides the summary row entirely, so free options add no line; a price of 2.5
         * shows "2.50" followed by the currency.
         */
        void setAmount(float price) {
            if (price == 0) {
                topView.setVisibility(View.GONE);
            } else {
                topView.setVisibility(View.VISIBLE);
                tvAmount.setText(getFormattedPrice(price));
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Records the pick and recomputes totals, which also updates this holder's summary
            // row.
            selectedOption = adapter.getItem(position);
            calcAndSetTotal();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Returns early when the gadget has no discounts, leaving the discount button hidden and
     * mAdditionalDiscounts null.
     */
    private void initAdditionalDiscounts() {
        RealmGadget realmGadget = getRealmGadget();
        if (realmGadget == null || ListUtils.isEmpty(realmGadget.getDiscounts())) {
            return;
        }

        mAdditionalDiscounts = getRealm().copyFromRealm(realmGadget.getDiscounts());
        btnAdditionalDiscount.setVisibility(View.VISIBLE);
        btnAdditionalDiscount.setOnClickListener(this);
        tvAdditionalDiscountLabel.setText(getString(R.string.additional_discount) + ":");
    }

    /**
     * Without an obligatory "delivery_type" field the delivery title and chooser button are hidden
     * and never used.
     */
    private void initDeliveryTypes() {
        if (!mShowDelivery) {
            tvDeliveryTypeTitle.setVisibility(View.GONE);
            btnChooseDeliveryType.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or missing cart stops with hasNoItems true, which keeps the continue button hidden.
     */
    public void initViews() {
        startProgress();
        if (mTakeAwayOrder == null || mTakeAwayOrder.items == null || mTakeAwayOrder.items.size() <= 0) {
            stopProgress(true);
            return;
        }
        calcAndSetTotal();
        stopProgress(false);
    }


    private void calcAndSetTotal() {
        // As in initViews, an empty or missing cart has no totals (a drop-down's first selection
        // also lands here).
        if (mTakeAwayOrder == null || ListUtils.isEmpty(mTakeAwayOrder.items)) {
            return;
        }
        // Example: one item at price 8, initialPrice 10, quantity 2, with a sub-product at 1 times
        // 2, a 10% discount, delivery 5, a drop-down option at 0.8 and 20% tax not included. Line
        // amount 18, discount 4, order total 22; minus 1.8 gives 16.2, plus 5 and 0.8 gives 22,
        // tax 4.4, total to pay 26.4.
        List<OrderItem> items = mTakeAwayOrder.items;
        float tax = mTakeAwayOrder.taxPercent;
        boolean taxIsIncluded = mTakeAwayOrder.taxIsIncluded;
        float pay = 0f;
        // A percent; 0 when no discount is selected, so additionalDiscount stays 0.
        float discountValue = mSelectedDiscount != null ? mSelectedDiscount.getPercent() : 0F;
        // The additional-discount rows are only shown or hidden once a discount has been chosen.
        if (mSelectedDiscount != null) {
            if (discountValue > 0) {
                tvAdditionalDiscount.setVisibility(View.VISIBLE);
                tvAdditionalDiscountLabel.setVisibility(View.VISIBLE);
            } else {
                tvAdditionalDiscount.setVisibility(View.GONE);
                tvAdditionalDiscountLabel.setVisibility(View.GONE);
            }
        }
        float discount = 0;
        float additionalDiscount = 0;
        for (OrderItem item : items) {
            // Line amount: unit price times quantity, plus sub-products added below.
            float addiPrice = item.price * item.getQuantity();

            // The gap between initialPrice and price per unit counts as discount; sub-products add
            // no discount here.
            discount += (item.initialPrice - item.price) * item.getQuantity();
            if (item.subProducts != null) {
                for (OrderItem subItem : item.subProducts) {
                    addiPrice += subItem.price * subItem.quantity;
                }
            }
            // The selected percent applies to the whole line, sub-products included, but only when
            // the line has a product that does not disable invoice discount.
            if (item.product != null && !item.product.isDisabledInvoiceDiscount()) {
                additionalDiscount += addiPrice * discountValue / 100F;
            }
            pay += addiPrice;
        }
        // pay plus discount is the value before any price reductions, shown as the order total.
        final String totalWithoutDiscountStr = getFormattedPrice(pay + discount);
        tvOrderTotal.setText(totalWithoutDiscountStr);

        if (discount > 0) {
            String discountStr = getFormattedPrice(discount);
            tvDiscount.setText(discountStr);
            tvDiscount.setVisibility(View.VISIBLE);
            tvDiscountLabel.setVisibility(View.VISIBLE);
        }
        // Order matters: the additional discount is taken before delivery and drop-down prices, so
        // those are never discounted.
        pay -= additionalDiscount;
        tvAdditionalDiscount.setText(getFormattedPrice(additionalDiscount));

        pay += mCurrentDeliveryPrice;
        tvDeliveryPrice.setText(getFormattedPrice(mCurrentDeliveryPrice));

        // Same rule as getCartEntity and processOrder: a delivery-related drop-down only counts
        // when delivery is chosen. Keep the three in step.
        boolean isDeliveryChosen = "delivery".equals(mCurrentDeliveryType);

        for (DropDownHolder holder : mDropDownHolders) {

            boolean isDeliveryRelatedOption = holder.taDropDown.isDeliveryRelated();
            boolean needVisible = (isDeliveryChosen && isDeliveryRelatedOption) || !isDeliveryRelatedOption;
            if (needVisible) {
                holder.setVisible(true);
                if (holder.selectedOption != null) {
                    // Option prices join pay before tax is computed, so tax covers options,
                    // delivery and goods alike.
                    pay += holder.selectedOption.getPrice();
                    holder.setAmount(holder.selectedOption.getPrice());
                    holder.setLabel(holder.selectedOption.getOption());
                } else {
                    holder.setAmount(0);
                }
            } else {
                holder.setVisible(false);
            }
        }

        if (tax > 0) {
            tvTax.setVisibility(View.VISIBLE);
            tvTaxLabel.setVisibility(View.VISIBLE);
            String taxName = mTakeAwayOrder.taxTitle;
            if (TextUtils.isEmpty(taxName)) {
                taxName = getString(R.string.take_away_including_tax_label);
            }
            taxName += " " + mTakeAwayOrder.taxPercent + "%:";
            tvTaxLabel.setText(taxName);

            // Tax added on top uses pay times rate; tax already included is pulled out of pay.
            // With pay 22 and 20%: 4.4 added, or 22 * 20 / 120 = 3.67 included.
            float taxValue = !taxIsIncluded
                    ? pay * (tax / 100F)
                    : (pay * tax) / (100F + tax);

            String taxStr = getFormattedPrice(taxValue);
            tvTax.setText(taxStr);
        }

        // Included tax leaves pay unchanged; otherwise 22 becomes 26.4 at 20%.
        if (!taxIsIncluded) {
            pay += pay * (tax / 100F);
        }
        String payStr = getFormattedPrice(pay);
        tvTotalPay.setText(payStr);
        mTotalPay = pay;
        // A total of zero or less limits the spinner to offline solutions such as cash or invoice.
        updatePaymentSolutionsSpinner(pay > 0);
    }

    /**
     * Locale.US forces a dot as decimal separator; 3.5 formats as "3.50" then a space and the
     * currency.
     */
    private String getFormattedPrice(float pay) {
        return String.format(Locale.US, "%.2f %s", pay, currency);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_continue:
                processOrder();
                break;
            case R.id.btnChooseDeliveryType:
                startDeliveryChooserFragment();
                break;
            case R.id.take_away_additional_discount:
                openDiscountsChooser();
                break;
        }
    }

    /**
     * Request code 12 is matched in onActivityResult to read the chosen discount.
     */
    private void openDiscountsChooser() {
        if (mAdditionalDiscounts == null) {
            return;
        }
        Fragment fragment = TakeAwayDiscountChooserFragment.newInstance(new ArrayList<>(mAdditionalDiscounts));
        Intent startIntent = GadgetActivity.getStartIntent(getActivity(), fragment.getClass().getName(), fragment.getArguments());
        startActivityForResult(startIntent, 12);
    }

    /**
     * The chooser is added over this fragment rather than replacing it, so this fragment keeps its
     * state; the choice comes back through onDeliveryChosen.
     */
    private void startDeliveryChooserFragment() {
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container,
                TakeAwayDeliveryChooserFragment.newInstance(getGadgetId(), mCurrentDeliveryType, mCurrentDeliveryLocation)).
                addToBackStack(null).commit();
    }

    @Override
    public void onDeliveryChosen(Intent data) {
        setActionBarTitle();
        if (data == null) {
            return;
        }
        updateDelivery(data);
    }

    /**
     * Checks only fields marked obligatory; keys not listed below pass. No stored user counts as
     * incomplete, and "name" needs both first and last name.
     */
    private boolean userHasAllObligatoryFields() {
        @SuppressWarnings("unchecked") List<EndUserField> fields = RealmAppStatus.getInstance().getEndUserFields();
        RealmUser user = RealmUser.getUser();
        if (user == null) {
            return false;
        }
        for (EndUserField field : fields) {
            if (!field.isObligatory()) {
                continue;
            }
            switch (field.getKey()) {
                case "address":
                    if (TextUtils.isEmpty(user.getAddress())) {
                        return false;
                    }
                    break;
                case "avatar":
                    if (user.getAvatar() == null) {
                        return false;
                    }
                    break;
                case "birthdate":
                    if (TextUtils.isEmpty(user.getBirthdateStr())) {
                        return false;
                    }
                    break;
                case "city":
                    if (TextUtils.isEmpty(user.getCity())) {
                        return false;
                    }
                    break;
                case "contact_email":
                    if (TextUtils.isEmpty(user.getContactEmail())) {
                        return false;
                    }
                    break;
                case "country_id":
                    if (TextUtils.isEmpty(user.getCountryName())) {
                        return false;
                    }
                    break;
                case "email":
                    if (TextUtils.isEmpty(user.getEmail())) {
                        return false;
                    }
                    break;
                case "gender":
                    if (user.isFemale() == null) {
                        return false;
                    }
                    break;
                case "login":
                    if (TextUtils.isEmpty(user.getLogin())) {
                        return false;
                    }
                    break;
                case "name":
                    if (TextUtils.isEmpty(user.getFirstName()) || TextUtils.isEmpty(user.getLastName())) {
                        return false;
                    }
                    break;
                case "phone":
                    if (TextUtils.isEmpty(user.getPhone())) {
                        return false;
                    }
                    break;
                case "zip":
                    if (TextUtils.isEmpty(user.getZip())) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Called from a network callback, so it stops if the fragment is no longer attached.
     */
    private void checkFieldsAndOpenFinishFragment() {
        if (getActivity() == null) {
            return;
        }
        // user is not an authorized user
        boolean isLogin = !UserToken.isAuthorized();
        if (isLogin || !userHasAllObligatoryFields()) {
            mAutoCompleteProcessing = true;
            showLoginDialog(isLogin);
        } else if (mCurrentDeliveryLocation == null || mCurrentDeliveryLocation.getId() != 0) {
            openFinishFragment();
        } else {
            createLocationAndFinish();
        }
    }

    /**
     * On success the server's location, with its real id, replaces the local one before moving on.
     * Every outcome stops the progress indicator; failures show a message only when the response
     * carries one.
     */
    private void createLocationAndFinish() {
        getSpiceManager().execute(new CreateDeliveryLocationRequest(getActivity(), mCurrentDeliveryLocation), new AppSpiceManager.ErrorRequestListener<DeliveryLocation>() {
            @Override
            public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                stopProgress(false);
                if (errorResponse != null && errorResponse.error != null) {
                    Toaster.showError(getActivity(), errorResponse.error.message);
                }
            }

            @Override
            public void onRequestSuccess(DeliveryLocation result) {
                stopProgress(false);
                mCurrentDeliveryLocation = result;
                openFinishFragment();
            }

            @Override
            public void onNoNetwork() {
                stopProgress(false);
            }
        });
    }

    /**
     * Hands on this fragment's own arguments Bundle, which now carries the order, currency,
     * payment alias and any delivery address.
     */
    private void openFinishFragment() {
        Fragment fragment = TakeAwayPaymentFragment.newInstance();
        fragment.setArguments(getArguments());
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * login true asks the user to sign in; false asks them to complete their profile. Cancel does
     * nothing.
     */
    private void showLoginDialog(final boolean login) {
        int titleId = login ? R.string.take_away_login_title : R.string.take_away_fill_additional_title;
        int messageId = login ? R.string.take_away_login_message : R.string.take_away_fill_additional_message;
        int okButtonId = login ? R.string.take_away_login_button : R.string.take_away_fill_additional_button;
        new AlertDialog.Builder(getActivity()).setTitle(titleId)
                .setMessage(messageId)
                .setNegativeButton(R.string.cancel, (di, which) -> { /* Empty */ })
                .setPositiveButton(okButtonId, (di, which) -> {
                    if (login) {
                        ShowUserActivity.startWithLogin(TakeAwayProcessOrderFragment.this);
                    } else {
                        ShowUserActivity.startWithEditProfile(TakeAwayProcessOrderFragment.this);
                    }
                }).show();

    }

    /**
     * Builds the update payload. Delivery type is sent only when delivery is shown, and the
     * location only for delivery, whose address is also stored in the arguments for the payment
     * screen.
     */
    private TakeAwayUpdateCartEntity getCartEntity() {
        TakeAwayUpdateCartEntity entity = new TakeAwayUpdateCartEntity();
        TakeAwayUpdateCartEntity.Cart cart = entity.cart;
        boolean isDeliveryChosen = "delivery".equals(mCurrentDeliveryType);
        if (mShowDelivery) {
            cart.deliveryType = mCurrentDeliveryType;
            if (isDeliveryChosen) {
                cart.deliveryLocation = mCurrentDeliveryLocation;
                if (mCurrentDeliveryLocation != null) {
                    getArguments().putString("address", mCurrentDeliveryLocation.getAddress());
                }
            }
        }
        for (DropDownHolder holder : mDropDownHolders) {
            boolean isDeliveryRelatedOption = holder.taDropDown.isDeliveryRelated();
            // The same visibility rule as calcAndSetTotal, so hidden delivery-related picks are
            // not sent.
            if (holder.selectedOption != null && ((isDeliveryChosen && isDeliveryRelatedOption) || !isDeliveryRelatedOption)) {
                cart.addOption(holder.taDropDown.getId(), holder.selectedOption.getId());
            }
        }
        if (mSelectedDiscount != null) {
            cart.discountId = mSelectedDiscount.getId();
        }
        // Empty text is left out of the payload rather than sent as an empty string.
        String fromUser = etBlockText.getText().toString();
        if (!TextUtils.isEmpty(fromUser)) {
            cart.fromUser = fromUser;
        }
        List<OrderItem> items = mTakeAwayOrder.items;
        for (OrderItem orderItem : items) {
            // Unavailable items are skipped along with their sub-products.
            if (!orderItem.available) {
                continue;
            }
            // Sized items go in the sizes map, others in products; maps are created lazily, so a
            // kind with no items stays null. LinkedHashMap keeps cart order, and a repeated itemId
            // keeps the last quantity.
            if (orderItem.size != null) {
                if (cart.quantities.sizes == null) {
                    cart.quantities.sizes = new LinkedHashMap<>(items.size());
                }
                cart.quantities.sizes.put(Long.toString(orderItem.itemId), orderItem.quantity);
            } else {
                if (cart.quantities.products == null) {
                    cart.quantities.products = new LinkedHashMap<>(items.size());
                }
                cart.quantities.products.put(Long.toString(orderItem.itemId), orderItem.quantity);
            }
            if (orderItem.subProducts != null) {
                for (OrderItem subItem : orderItem.subProducts) {
                    if (cart.quantities.subProducts == null) {
                        cart.quantities.subProducts = new LinkedHashMap<>();
                    }
                    cart.quantities.subProducts.put(Long.toString(subItem.itemId), subItem.quantity);
                }
            }
        }
        // Every custom field is sent, empty ones included, keyed by the id tag.
        if (mCustomFieldsEdits != null) {
            for (MaterialEditText editText : mCustomFieldsEdits) {
                Long id = (Long) editText.getTag();
                String value = editText.getText().toString();
                cart.addCustomField(id, value);
            }
        }
        return entity;
    }

    private void showErrorDialog(@StringRes int message) {
        new AlertDialog.Builder(getActivity()).setMessage(message).
                setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) { /* Empty */ }
                }).show();
    }

    /**
     * Cancelled or failed results are ignored for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Code 12 is openDiscountsChooser's request code. REQUEST_CODE_LOGIN resumes the order only
        // when mAutoCompleteProcessing was set by checkFieldsAndOpenFinishFragment. The prompt
        // from checkIfUserAuthorized clears that flag, so logging in from the entry prompt does
        // not submit anything.
        switch (requestCode) {
            case ShowUserActivity.REQUEST_CODE_LOGIN:
                if (mAutoCompleteProcessing) {
                    checkFieldsAndOpenFinishFragment();
                }
                break;
            case 12:
                // A null extra clears the selected discount; the button text then keeps its last
                // value while totals drop the discount.
                mSelectedDiscount = data.getParcelableExtra("arg_discount");
                if (mSelectedDiscount != null) {
                    btnAdditionalDiscount.setText(mSelectedDiscount.toString());
                }
                calcAndSetTotal();
                break;
        }
    }

    /**
     * Type 1, also the default when the extra is missing, means pick-up at price 0; any other
     * value means delivery with the passed price, default 0.
     */
    private void updateDelivery(Intent data) {
        // The delivery price rows appear only after a first choice is made.
        tvDeliveryPrice.setVisibility(View.VISIBLE);
        tvDeliveryPriceLabel.setVisibility(View.VISIBLE);

        int deliveryType = data.getIntExtra("arg_delivery_type", 1);
        // The location is read for both types; for pick-up the cart leaves it out.
        mCurrentDeliveryLocation = data.getParcelableExtra(ARG_DELIVERY_LOCATION);
        if (deliveryType == 1) {
            mCurrentDeliveryType = "pick_up";
            btnChooseDeliveryType.setText(R.string.take_away_delivery_name_pickup);
            mCurrentDeliveryPrice = 0;
        } else {
            mCurrentDeliveryType = "delivery";
            btnChooseDeliveryType.setText(R.string.take_away_delivery_name_delivery);
            mCurrentDeliveryPrice = data.getFloatExtra("arg_delivery_price", 0);
        }
        calcAndSetTotal();
    }

    /**
     * Obligatory fields get "*" appended to their hint, and their ids go into
     * mObligatoryOrderCustomFieldIds. A NullPointerException while reading the fields is logged
     * and stops the build.
     */
    private void initAndShowCustomFields(GadgetSettings gadgetSettings) {
        llCustomFields.removeAllViews();
        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            @SuppressWarnings("unchecked") List<CustomOrderField> customFields = gadgetSettings.getCustomOrderFields();
            if (ListUtils.isEmpty(customFields)) {
                return;
            }
            mCustomFieldsEdits = new ArrayList<>(customFields.size());
            mObligatoryOrderCustomFieldIds = new ArrayList<>();
            for (CustomOrderField customField : customFields) {
                MaterialEditText editText = (MaterialEditText) inf.inflate(R.layout.fragment_gadget_take_away_cart_custom_field, llCustomFields, false);
                String label = customField.isObligatory() ? customField.getTitle() + "*" : customField.getTitle();
                editText.setHint(label);
                editText.setTag(Long.valueOf(customField.getId()));
                llCustomFields.addView(editText);
                mCustomFieldsEdits.add(editText);
                if (customField.isObligatory()) {
                    mObligatoryOrderCustomFieldIds.add(Long.valueOf(customField.getId()));
                }
            }

        } catch (NullPointerException e) {
            TagLog.e(this, "No custom_order_fields from gadget");
        }
    }

    /**
     * Pairs the two resource arrays by index into an alias-to-name map; aliases from settings with
     * no name are dropped, so unknown solutions never appear.
     */
    private void initPaymentSolutions(GadgetSettings gadgetSettings) {
        String[] paymentValues = getResources().getStringArray(R.array.take_away_payment_values);
        String[] paymentNames = getResources().getStringArray(R.array.take_away_payment_names);
        final Map<String, String> paymentMap = new HashMap<>(paymentValues.length);
        for (int i = 0; i < paymentValues.length; i++) {
            paymentMap.put(paymentValues[i], paymentNames[i]);
        }
        @SuppressWarnings("unchecked") List<RealmString> realmStrings = gadgetSettings.getPaymentSolutions();
        mAvailablePaymentSolutions = new ArrayList<>(realmStrings.size());

        for (RealmString realmString : realmStrings) {
            PaymentSolution paymentSolution = new PaymentSolution();
            paymentSolution.alias = realmString.getValue();
            paymentSolution.name = paymentMap.get(paymentSolution.alias);
            if (!TextUtils.isEmpty(paymentSolution.name)) {
                mAvailablePaymentSolutions.add(paymentSolution);
            }
        }
        // Starts with all solutions; calcAndSetTotal later narrows the list when the total is zero
        // or less.
        updatePaymentSolutionsSpinner(true);

        if (mApplyFFG) {
            return;
        }
        // A single solution replaces the spinner with a plain label; the spinner still holds that
        // item, so processOrder can read it.
        if (mAvailablePaymentSolutions.size() == 1) {
            spinnerPaymentSolution.setVisibility(View.GONE);
            tvPaymentSolutionForOneItem.setText(mAvailablePaymentSolutions.get(0).name);
            tvPaymentSolutionForOneItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new adapter is set each time, which resets the spinner selection to the first entry.
     */
    private void updatePaymentSolutionsSpinner(boolean all) {
        List<PaymentSolution> paymentList;
        if (all) {
            paymentList = mAvailablePaymentSolutions;
        } else {
            paymentList = new ArrayList<>();
            for (PaymentSolution paymentSolution : mAvailablePaymentSolutions) {
                if (mOfflinePaymentSolutions.contains(paymentSolution.alias)) {
                    paymentList.add(paymentSolution);
                }
            }
        }
        ArrayAdapter<PaymentSolution> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, paymentList);
        spinnerPaymentSolution.setAdapter(adapter);
    }

    private int getAvailablePointsCount() {
        // With shared points the balance is stored under gadget id 0; otherwise under this
        // gadget's id.
        long gadgetId = AppContentSettings.getInstance().isSharedTAPoints() ? 0L : getGadgetId();
        Realm realm = RealmUtils.getUserRealm();
        try {
            PointDetails details = realm.where(PointDetails.class).equalTo("gadgetId", Long.valueOf(gadgetId)).findFirst();
            // No record means a balance of 0; the user realm is closed in every case.
            if (details == null) {
                return 0;
            }
            return details.getAvailable();
        } finally {
            realm.close();
        }
    }

    /**
     * Runs on Continue; each failed check returns before anything is sent.
     */
    private void processOrder() {
        KeyboardUtil.hide(etBlockText);
        boolean isDeliveryChosen = "delivery".equals(mCurrentDeliveryType);
        // Checks run in this order: obligatory drop-downs, a payment solution, points balance,
        // obligatory discount, delivery type, text and custom fields, privacy policy. The first
        // failure shows its message and stops.
        for (DropDownHolder holder : mDropDownHolders) {
            boolean isDeliveryRelatedOption = holder.taDropDown.isDeliveryRelated();
            if (holder.selectedOption == null && holder.taDropDown.isObligatory() && ((isDeliveryChosen && isDeliveryRelatedOption) || !isDeliveryRelatedOption)) {
                String errorStr = getString(R.string.you_have_to_choose, holder.taDropDown.getName());
                Toaster.showError(getActivity(), errorStr);
                return;
            }
        }
        PaymentSolution solution = (PaymentSolution) spinnerPaymentSolution.getSelectedItem();
        if (solution == null) {
            Toaster.showError(getActivity(), getString(R.string.you_have_to_choose, getString(R.string.take_away_payment_solution_label)));
            return;
        }
        String paymentAlias = solution.alias;
        if ("points".equals(paymentAlias)) {
            int pointsCount = getAvailablePointsCount();
            // Points are whole numbers compared with a float total, so 99 points do not cover
            // 99.5.
            if (pointsCount < mTotalPay) {
                showLackOfPointsDialog(pointsCount);
                return;
            }
        }
        // Written before the remaining checks; a later failure leaves it stored until the next
        // attempt overwrites it.
        getArguments().putString(ARG_PAYMENT, paymentAlias);
        if (mDiscountIsObligatory && mSelectedDiscount == null) {
            showErrorDialog(R.string.error_you_have_to_choose_your_discount);
            return;
        }
        if (mShowDelivery && mCurrentDeliveryType == null) {
            showErrorDialog(R.string.please_choose_delivery_type);
            return;
        }
        MaterialEditTextMassValidator validator = initValidatorWithSelectedOptions();
        if (!validator.validate()) {
            return;
        }

        // The policy dialog cannot be dismissed by tapping outside it, and only its accept button
        // sends the order.
        if (mHasPrivacyPolicy) {
            new AlertDialog.Builder(getActivity()).setCancelable(false).
                    setMessage(mPrivacyPolicyText).
                    setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss()).
                    setPositiveButton(getString(R.string.take_away_accept_privacy_police), (dialogInterface, i) -> updateOrder()).
                    show();
        } else {
            updateOrder();
        }

    }

    /**
     * Appends the available balance on a new line, for example ": 40" after the label.
     */
    private void showLackOfPointsDialog(int pointsCount) {
        String message = getString(R.string.error_not_enough_points);
        message += "\n" + getString(R.string.available_points_item_description) + ": " + pointsCount;
        new AlertDialog.Builder(getActivity()).setMessage(message).
                setNegativeButton(android.R.string.ok, (dialog, which) -> { /* Empty */ }).
                show();
    }

    /**
     * The text block is mandatory only when visible, which initSettings allows only for the "text"
     * field; custom fields are checked only when obligatory.
     */
    private MaterialEditTextMassValidator initValidatorWithSelectedOptions() {
        MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
        if (etBlockText.getVisibility() == View.VISIBLE) {
            validator.add(etBlockText, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.take_away_error_text_block_is_mandatory)));
        }
        if (mCustomFieldsEdits != null) {
            for (MaterialEditText customEdit : mCustomFieldsEdits) {
                Long id = (Long) customEdit.getTag();
                if (mObligatoryOrderCustomFieldIds.contains(id)) {
                    validator.add(customEdit, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
                }
            }
        }
        return validator;
    }

    /**
     * The button is disabled while the request runs, so repeated taps cannot send twice; all three
     * outcomes enable it again.
     */
    private void updateOrder() {
        btnContinue.setEnabled(false);
        getSingleThreadSpiceManager().execute(new TakeAwayUpdateCartItemsRequest(getActivity(), getGadgetId(), getCartEntity()), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestFailure(int errorCode, ErrorResponse errorResponse) {
                super.onRequestFailure(errorCode, errorResponse);
                btnContinue.setEnabled(true);
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                btnContinue.setEnabled(true);
            }

            @Override
            public void onRequestSuccess(Void result) {
                // Only a successful update moves on to the login, profile and location checks.
                checkFieldsAndOpenFinishFragment();
                btnContinue.setEnabled(true);
            }
        });
    }

    @Override
    public void startProgress() {
        super.startProgress();
        // Continue stays hidden while loading; stopProgress shows it again only when the cart has
        // items.
        btnContinue.setVisibility(View.GONE);
    }

    @Override
    public void stopProgress(boolean hasNoItems) {
        super.stopProgress(hasNoItems);
        btnContinue.setVisibility(hasNoItems ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
