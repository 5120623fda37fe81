/*
 * Shows the discounts passed in the arguments as a plain list and ends the host activity with
 * RESULT_OK and the tapped Discount. Each row is rendered by ArrayAdapter from the discount's
 * toString. onActivityCreated sets the action bar title.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.Discount;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import java.util.ArrayList;

/**
 * Lists the gadget's additional discounts; a tap returns the chosen one as "arg_discount".
 */
public class TakeAwayDiscountChooserFragment extends BaseAppFragment {

    private static final String ARG_DISCOUNTS = "arg_discounts";

    public static Fragment newInstance(ArrayList<Discount> discounts) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_DISCOUNTS, discounts);
        Fragment fragment = new TakeAwayDiscountChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The click listener captures this list, so a row's position maps directly to the discount
        // shown in that row.
        final ArrayList<Discount> discounts = getArguments().getParcelableArrayList(ARG_DISCOUNTS);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, discounts));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Finishes the host activity itself, not only this fragment. The Discount travels as
            // an extra under "arg_discount".
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("arg_discount", discounts.get(position)));
            getActivity().finish();
        });
        return listView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarUtils.setTitle(getActivity(), getString(R.string.additional_discount));
    }
}
