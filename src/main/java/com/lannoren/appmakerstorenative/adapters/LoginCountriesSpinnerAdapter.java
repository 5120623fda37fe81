/*
 * Shows Country names in a spinner. Both the closed view and the drop-down rows come from
 * ArrayAdapter's own views, and setName then overwrites their text with Country.getName.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.realm.Country;

import java.util.List;

/**
 * Country names for a spinner; both the selected view and the rows are TextViews.
 */
public class LoginCountriesSpinnerAdapter extends ArrayAdapter<Country> {

    public LoginCountriesSpinnerAdapter(Context context, List<Country> countries) {
        super(context, android.R.layout.simple_spinner_item, countries);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The cast holds because both framework layouts used here are single TextViews. The name
     * replaces the toString text that ArrayAdapter wrote.
     */
    private View setName(View view, int position) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
