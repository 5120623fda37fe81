/*
 * Lets the user choose pick-up or delivery for a take-away order and returns the choice in an
 * Intent through DeliveryChooserListener. newInstance puts the gadget id, the current delivery
 * type string and the current DeliveryLocation into the arguments. onCreateView restores these
 * into the radio button and the address field, and shows the delivery price taken from the gadget
 * settings. The continue button runs choose, which checks the address, fills the Intent, pops this
 * screen and then calls back. The host activity must implement DeliveryChooserListener, because
 * choose casts it to that interface.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;

import java.util.Locale;

/**
 * Pick-up or delivery to an address. The choice goes to the host activity, which hands it to the
 * order form.
 */
public class TakeAwayDeliveryChooserFragment extends TakeAwayBaseFragment {

    /**
     * Used as the key for the incoming type string and also for the outgoing type extra, which is
     * an int: 2 for delivery, 1 for pick-up.
     */
    private static final String ARG_DELIVERY_TYPE = "arg_delivery_type";
    /**
     * Used as the key both for the incoming location argument and for the location extra in the
     * result.
     */
    private static final String ARG_DELIVERY_LOCATION = "arg_delivery_location";

    private RadioButton rbDelivery;
    private EditText etAddress;
    /**
     * Read once in onCreateView and zero when the gadget has no settings; it goes into the result
     * only for delivery.
     */
    private float mDeliveryPrice;

    public static Fragment newInstance(long gadgetId, String currentDeliveryType, DeliveryLocation currentLocation) {
        GadgetParamBundle paramBundle = new GadgetParamBundle();
        paramBundle.setGadgetId(gadgetId);
        paramBundle.getBundle().putString(ARG_DELIVERY_TYPE, currentDeliveryType);
        paramBundle.getBundle().putParcelable(ARG_DELIVERY_LOCATION, currentLocation);
        Fragment fragment = new TakeAwayDeliveryChooserFragment();
        fragment.setArguments(paramBundle.getBundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_away_delivery_chooser, container, false);
        rbDelivery = (RadioButton) view.findViewById(R.id.rbDelivery);
        etAddress = (EditText) view.findViewById(R.id.etAddress);
        GadgetSettings settings = getGadgetSettings();
        mDeliveryPrice = settings == null ? 0 : settings.getDeliveryPrice();
        ((TextView) view.findViewById(R.id.take_away_delivery_price)).setText(String.format(Locale.US, "%.2f %s", mDeliveryPrice, currency));
        // Only the exact string "delivery" pre-checks delivery; any other value, or null, leaves
        // the radio buttons as the layout sets them.
        if ("delivery".equals(getArguments().getString(ARG_DELIVERY_TYPE))) {
            rbDelivery.setChecked(true);
        }
        // Prefills the address so that, in choose, an unchanged entry can be matched back to this
        // saved location.
        DeliveryLocation location = getArguments().getParcelable(ARG_DELIVERY_LOCATION);
        if (location != null) {
            etAddress.setText(location.getAddress());
        }
        view.findViewById(R.id.button_continue).setOnClickListener(v -> choose());
        return view;
    }

    private void choose() {
        Intent data = new Intent();
        if (rbDelivery.isChecked()) {
            String address = etAddress.getText().toString().trim();
            // After trim, whitespace-only input counts as empty. The field shows an error and no
            // result is sent.
            if (TextUtils.isEmpty(address)) {
                etAddress.setError(getString(R.string.formvalidations_empty));
                return;
            }
            DeliveryLocation current = getArguments().getParcelable(ARG_DELIVERY_LOCATION);
            // An unchanged address keeps the saved location; a new one is saved with the order.
            data.putExtra(ARG_DELIVERY_LOCATION, current != null && address.equals(current.getAddress()) ? current : new DeliveryLocation(address));
            data.putExtra(ARG_DELIVERY_TYPE, 2);
            data.putExtra("arg_delivery_price", mDeliveryPrice);
        } else {
            data.putExtra(ARG_DELIVERY_TYPE, 1);
        }
        // The screen is popped before the listener runs. The result reaches the activity by a
        // direct call, not through setResult.
        getFragmentManager().popBackStack();
        ((DeliveryChooserListener) getActivity()).onDeliveryChosen(data);
    }

    public interface DeliveryChooserListener {
        void onDeliveryChosen(Intent data);
    }
}
