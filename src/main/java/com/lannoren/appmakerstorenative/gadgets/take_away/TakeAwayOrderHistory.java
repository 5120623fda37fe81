/*
 * Loads this gadget's past orders from the server once the view is created and lists them, one row
 * per order. The request runs through the base class's spice manager. Progress is shown while it
 * runs, and on reply stopProgress receives a flag for a failed or empty result. The inner
 * OrdersAdapter uses the fragment's currency and string resources to format each order's title,
 * total and item summary.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayOrderHistoryRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * The user's placed orders of this gadget, newest first as the server lists them.
 */
public class TakeAwayOrderHistory extends TakeAwayBaseFragment {

    private RecyclerView rvOrders;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_away_order_history, container, false);
        rvOrders = (RecyclerView) view.findViewById(R.id.rvOrders);
        rvOrders.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title and the progress state are set before the request starts, so they are shown
        // while it runs.
        setDefaultTitle();
        startProgress();
        getSpiceManager().execute(new TakeAwayOrderHistoryRequest(getActivity(), getGadgetId()), new RequestListener<TakeAwayOrder.Orders>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Replies can arrive after the fragment is detached; isAdded guards all view
                // access.
                if (isAdded()) {
                    // Failure passes true, the same flag that an empty reply passes.
                    stopProgress(true);
                }
            }

            @Override
            public void onRequestSuccess(TakeAwayOrder.Orders orders) {
                if (isAdded()) {
                    // Null and empty both pass true. An empty but non-null list still gets an
                    // adapter, with no rows.
                    stopProgress(orders == null || orders.isEmpty());
                    if (orders != null) {
                        rvOrders.setAdapter(new OrdersAdapter(orders));
                    }
                }
            }
        });
    }

    private class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final TakeAwayOrder.Orders mOrders;

        OrdersAdapter(TakeAwayOrder.Orders orders) {
            mOrders = orders;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous subclass is used because RecyclerView.ViewHolder is abstract. Child
            // views are looked up by id on each bind instead of being kept in the holder.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_take_away_order_history_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TakeAwayOrder order = mOrders.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tvTitle)).setText(getString(R.string.take_away_order_title, order.number, order.date));
            ((TextView) holder.itemView.findViewById(R.id.tvAmount)).setText(order.totalPrice + " " + currency);
            // Builds text such as "Soup x2, Bread x1". The separator goes only before the second
            // and later lines, and a line without a product gets an empty name.
            StringBuilder items = new StringBuilder();
            for (OrderItem item : order.items) {
                if (items.length() > 0) {
                    items.append(", ");
                }
                items.append(item.product == null ? "" : item.product.getName()).append(" x").append(item.quantity);
            }
            ((TextView) holder.itemView.findViewById(R.id.tvMessage)).setText(items);
        }

        @Override
        public int getItemCount() {
            return mOrders.size();
        }
    }
}
