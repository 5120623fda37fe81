/*
 * Builds the home screen from three view types: an optional header at the start, one themed row
 * per gadget, and an optional footer at the end. Subclasses only choose the row layout through
 * getItemLayout. This class styles each row with the main rounded drawable and a text colour,
 * binds the title and reports clicks with the gadget. Header and footer should be set before the
 * list is shown, because their setters do not refresh it.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

import java.util.Collections;
import java.util.List;

/**
 * Home screen list: an optional header row, one row per gadget, an optional footer row. Each theme
 * gives its own gadget row layout (a TextView R.id.title).
 */
public abstract class GadgetListBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GADGET = 1;
    private static final int TYPE_FOOTER = 2;

    private final Context mContext;
    /**
     * The list is empty until setData is called, so counts and view types still work before data
     * arrives.
     */
    private List<RealmGadget> mGadgets = Collections.emptyList();
    private View mHeaderView;
    private View mFooterView;
    private OnGadgetItemClickListener mListener;

    public GadgetListBaseAdapter(Context context) {
        mContext = context;
    }

    @LayoutRes
    protected abstract int getItemLayout();

    /**
     * Keeps the list itself: a live list only needs notifyDataSetChanged afterwards.
     */
    public void setData(List<RealmGadget> gadgets) {
        mGadgets = gadgets;
        notifyDataSetChanged();
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    public void setFooterView(View footerView) {
        mFooterView = footerView;
    }

    public void setOnGadgetItemClickListener(OnGadgetItemClickListener listener) {
        mListener = listener;
    }

    private int getHeadersCount() {
        return mHeaderView != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // For example, a header, 4 gadgets and a footer give 1 + 4 + 1 = 6 rows.
        return getHeadersCount() + mGadgets.size() + (mFooterView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeadersCount()) return TYPE_HEADER;
        // With a header and 4 gadgets, position 5 is the footer; without a footer, getItemCount
        // never reaches that position.
        if (position >= getHeadersCount() + mGadgets.size()) return TYPE_FOOTER;
        return TYPE_GADGET;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = mHeaderView;
        } else if (viewType == TYPE_FOOTER) {
            view = mFooterView;
        } else {
            // Only gadget rows are inflated; header and footer holders wrap the views given to
            // their setters.
            view = LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false);
            // The background and title colour are applied once per created view, so recycled rows
            // keep them.
            AppThemeUtils.setMainRoundedDrawable(mContext, view);
            ((TextView) view.findViewById(R.id.title)).setTextColor(AppContentSettings.getInstance().isMainLight() ? Color.BLACK : Color.WHITE);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows need no binding.
        if (getItemViewType(position) != TYPE_GADGET) return;
        // Subtracting the header count maps an adapter position to a list index; with a header,
        // position 1 becomes index 0.
        final RealmGadget gadget = mGadgets.get(position - getHeadersCount());
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(gadget.getTitle());
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) mListener.onGadgetClicked(gadget);
        });
    }
}
