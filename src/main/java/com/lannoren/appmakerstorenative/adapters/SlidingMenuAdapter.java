/*
 * Lists a fixed home row at position 0 followed by the gadgets, so each gadget sits one position
 * after its index. The row text colour follows AppContentSettings' light flag at the moment a row
 * view is created. A click passes the row's gadget to the listener, or null for the home row.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.gadget_list.OnGadgetItemClickListener;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;

import java.util.Collections;
import java.util.List;

/**
 * Sliding menu: a "home" row (reported as a null gadget), then one row per gadget.
 */
public class SlidingMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * The list starts empty until setData is called, so the home row still shows before any data
     * arrives.
     */
    private List<RealmGadget> mGadgets = Collections.emptyList();
    private OnGadgetItemClickListener mListener;

    public SlidingMenuAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the list itself: a live list only needs notifyDataSetChanged afterwards.
     */
    public void setData(List<RealmGadget> gadgets) {
        mGadgets = gadgets;
        notifyDataSetChanged();
    }

    public void setOnGadgetItemClickListener(OnGadgetItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        // The count includes one extra row for home, so an empty list still gives one row.
        return mGadgets.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        // The colour is read only when a view is created, so recycled rows keep the colour they
        // were created with.
        view.setTextColor(AppContentSettings.getInstance().isLight() ? Color.BLACK : Color.WHITE);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For example, position 3 shows mGadgets index 2.
        final RealmGadget gadget = position == 0 ? null : mGadgets.get(position - 1);
        ((TextView) holder.itemView).setText(gadget == null ? mContext.getString(R.string.menu_home) : gadget.getTitle());
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) mListener.onGadgetClicked(gadget);
        });
    }
}
