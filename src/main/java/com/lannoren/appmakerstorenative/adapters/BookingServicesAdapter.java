/*
 * Puts an optional header view at position 0 and one service row per BookingService after it,
 * shifting positions by getHeadersCount. The header has to be set before the RecyclerView asks for
 * rows. A service row's button1 reports the service together with its index in the data list, not
 * its adapter position.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.BookingService;

/**
 * Services of a booking gadget below one header view (the booking form).
 */
public class BookingServicesAdapter extends BaseRealmAdapter<BookingService> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SERVICE = 1;

    private View mHeaderView;

    public BookingServicesAdapter(Context context) {
        super(context);
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    public int getHeadersCount() {
        // The header count is either 0 or 1, and it converts between adapter positions and data
        // positions.
        return mHeaderView == null ? 0 : 1;
    }

    /**
     * A new service row: button1, text1 (name), text2 (duration).
     */
    public View getServiceView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.item_booking_service, parent, false);
    }

    @Override
    public int getItemCount() {
        return getHeadersCount() + super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < getHeadersCount() ? TYPE_HEADER : TYPE_SERVICE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every header-type holder wraps the same mHeaderView instance.
        return new RecyclerView.ViewHolder(viewType == TYPE_HEADER ? mHeaderView : getServiceView(parent)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < getHeadersCount()) {
            return;
        }
        // For example, with a header the adapter position 3 gives data position 3 - 1 = 2.
        final int dataPosition = position - getHeadersCount();
        final BookingService service = getItem(dataPosition);
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(service.getName());
        ((TextView) holder.itemView.findViewById(android.R.id.text2))
                .setText(mContext.getString(R.string.duration_minutes, service.getIntervalMinutes()));
        holder.itemView.findViewById(android.R.id.button1).setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                // dataPosition is captured at bind time, so it is the item's index in the list as
                // the list was when the row was bound.
                mOnItemClickListener.onItemClick(dataPosition, service);
            }
        });
    }
}
