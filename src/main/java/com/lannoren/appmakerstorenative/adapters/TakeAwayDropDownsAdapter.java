/*
 * Backs an order drop-down. Position 0 is a "not chosen" row with no option behind it, and later
 * positions map to the option list shifted by one. Each row is a reused or newly inflated TextView
 * that shows the option's name, plus its price and the currency when the price is positive.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption;

import java.util.List;
import java.util.Locale;

/**
 * Options of one order drop-down with their surcharges. Position 0 is "nothing chosen" (null).
 */
public class TakeAwayDropDownsAdapter extends BaseAdapter {

    private final Context mContext;
    private final String mCurrency;
    private List<TADropDownOption> mData;

    public TakeAwayDropDownsAdapter(Context context, String currency) {
        mContext = context;
        mCurrency = currency;
    }

    public void setData(List<TADropDownOption> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The "not chosen" row is counted even when no data has been set.
        return mData == null ? 1 : mData.size() + 1;
    }

    @Override
    public TADropDownOption getItem(int position) {
        return position == 0 ? null : mData.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        TADropDownOption option = getItem(position);
        if (option == null) {
            view.setText(R.string.take_away_not_chosen);
        } else if (option.getPrice() > 0) {
            // Locale.US keeps a dot as the decimal separator. For example, option "Cheese" with
            // price 0.5 and currency "USD" shows "Cheese (+0.50 USD)".
            view.setText(String.format(Locale.US, "%s (+%.2f %s)", option.getOption(), option.getPrice(), mCurrency));
        } else {
            // A price of zero or below shows only the option name.
            view.setText(option.getOption());
        }
        return view;
    }
}
