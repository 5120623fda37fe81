/*
 * Screen listing the user's delivery addresses, with a field to add one. onCreateView builds the
 * list adapter, attaches a non-empty check to the address field and starts loading the list from
 * the server. Adding sends a create request; on success it clears the field and reloads the whole
 * list rather than inserting the returned location. Request failures go to
 * BaseErrorRequestListener.
 */
package com.lannoren.appmakerstorenative.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.CreateDeliveryLocationRequest;
import com.lannoren.appmakerstorenative.data.network.request.DeliveryLocationsRequest;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

/**
 * The user's delivery addresses, loaded from the server, and a field to add one.
 */
public class MyDeliveryLocationsFragment extends BaseAppFragment {
    private ArrayAdapter<String> mAdapter;
    private MaterialEditText etAddress;

    public static MyDeliveryLocationsFragment newInstance() {
        return new MyDeliveryLocationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_delivery_locations, container, false);
        // The adapter starts empty; rows appear only after the first load succeeds.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.list_view_locations)).setAdapter(mAdapter);
        etAddress = (MaterialEditText) view.findViewById(R.id.edit_text_address);
        // validate() fails and shows this message when the field is empty, so a blank address is
        // never sent.
        etAddress.addValidator(new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        view.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etAddress.validate()) {
                    addLocation(etAddress.getText().toString());
                }
            }
        });
        loadLocations();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.my_delivery_addresses);
    }

    private void loadLocations() {
        getSpiceManager().execute(new DeliveryLocationsRequest(getActivity()), new BaseErrorRequestListener<ArrayList<DeliveryLocation>>(getActivity()) {
            @Override
            public void onRequestSuccess(ArrayList<DeliveryLocation> locations) {
                // Cleared first so that each reload replaces the rows instead of appending
                // duplicates.
                mAdapter.clear();
                for (DeliveryLocation location : locations) {
                    // Each row shows only the address string.
                    mAdapter.add(location.getAddress());
                }
            }
        });
    }

    private void addLocation(String address) {
        // The keyboard is hidden as soon as a valid address is submitted, before the reply
        // arrives.
        KeyboardUtil.hide(etAddress);
        DeliveryLocation location = new DeliveryLocation(address);
        getSpiceManager().execute(new CreateDeliveryLocationRequest(getActivity(), location), new BaseErrorRequestListener<DeliveryLocation>(getActivity()) {
            @Override
            public void onRequestSuccess(DeliveryLocation result) {
                // The field is cleared only on success, so after a failure it keeps its text for
                // another try.
                etAddress.setText(null);
                // The list is reloaded from the server to show what it holds; the returned
                // location itself is not used.
                loadLocations();
            }
        });
    }
}
