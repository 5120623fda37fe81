/*
 * Loads the cart from the server when the view is created and shows it through an inner adapter
 * that reads mOrder. Each +/- tap sends one add or remove request; on success the whole cart is
 * fetched again, so the rows, the total and the shared cart state come from the server reply. The
 * continue button passes the last loaded order to the order form.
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
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Locale;

/**
 * The server's cart of this gadget: lines with +/-, the total, and the way on to the order form.
 */
public class TakeAwayCartFragment extends TakeAwayBaseFragment {

    private RecyclerView rvCartItems;
    private TextView tvTotal;
    /**
     * The last order the server returned, read by both the adapter and the continue button. It
     * stays null until the first successful fetch, and becomes null again if the server returns
     * none.
     */
    private TakeAwayOrder mOrder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gadget_take_away_cart, container, false);
        rvCartItems = (RecyclerView) view.findViewById(R.id.rvCartItems);
        rvCartItems.setLayoutManager(new LinearLayoutManager(getActivity()));
        tvTotal = (TextView) view.findViewById(R.id.take_away_total);
        view.findViewById(R.id.button_continue).setOnClickListener(v -> openProcessOrder());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDefaultTitle();
        // Runs on every view creation, so coming back from the order form reloads the cart.
        fetchCart();
    }

    private void fetchCart() {
        startProgress();
        getSpiceManager().execute(new TakeAwayShowCartItemsRequest(getActivity(), getGadgetId()), new RequestListener<TakeAwayOrder>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The reply can arrive after the fragment is detached, so every view update is
                // guarded by isAdded.
                if (isAdded()) {
                    stopProgress(true);
                }
            }

            @Override
            public void onRequestSuccess(TakeAwayOrder order) {
                if (isAdded()) {
                    mOrder = order;
                    // Keeps the badge and the catalogue counters in step with the server.
                    CartController.getInstance().updateCart(order, getRealm(), getGadgetId());
                    boolean empty = order == null || ListUtils.isEmpty(order.items);
                    // A null order or an order with no lines passes true, and in that case neither
                    // the total nor the adapter is set.
                    stopProgress(empty);
                    if (!empty) {
                        // The total is the server's figure as sent, while each row's amount is
                        // worked out locally in onBindViewHolder.
                        tvTotal.setText(order.totalPrice + " " + currency);
                        rvCartItems.setAdapter(new CartAdapter());
                    }
                }
            }
        });
    }

    private void changeQuantity(OrderItem orderItem, final boolean add) {
        getSingleThreadSpiceManager().execute(new TakeAwayAddRemoveCartFastRequest(getActivity(), getGadgetId(), orderItem.product, add), new RequestListener<TakeAwayAddToCartResponse>() {
            // A failed change does nothing, so the quantities shown stay as last fetched.
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(TakeAwayAddToCartResponse response) {
                if (isAdded()) {
                    // An add that reports 0 items added shows the not-available toast; removals
                    // get no such check.
                    if (add && response.itemsAdded == 0) {
                        Toaster.showShort(getActivity(), R.string.take_away_product_not_available_msg);
                    }
                    // A success in either direction reloads the cart instead of editing mOrder.
                    fetchCart();
                }
            }
        });
    }

    private void openProcessOrder() {
        // Until a fetch has succeeded, or while the last one returned null, the button does
        // nothing.
        if (mOrder != null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, TakeAwayProcessOrderFragment.newInstance(getArguments(), mOrder), TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_take_away_cart_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final OrderItem item = mOrder.items.get(position);
            View view = holder.itemView;
            // A missing product starts the title empty. A size adds " (size)", and each option
            // adds its own line starting with "+ ".
            StringBuilder title = new StringBuilder(item.product == null ? "" : item.product.getName());
            if (item.size != null) {
                title.append(" (").append(item.size.getName()).append(')');
            }
            // The row amount is price times quantity plus each option's price times quantity. For
            // example, 2 × 4.50 with one option at 1 × 1.00 gives 10.00.
            float amount = item.price * item.quantity;
            if (item.subProducts != null) {
                for (OrderItem option : item.subProducts) {
                    title.append("\n+ ").append(option.subProduct == null ? "" : option.subProduct.getName());
                    amount += option.price * option.quantity;
                }
            }
            ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
            ((TextView) view.findViewById(R.id.tvQuantity)).setText(String.valueOf(item.quantity));
            ((TextView) view.findViewById(R.id.tvAmount)).setText(String.format(Locale.US, "%.2f %s", amount, currency));
            // Both buttons send only the line's product, not its size or options.
            view.findViewById(R.id.btnAddToCart).setOnClickListener(v -> changeQuantity(item, true));
            view.findViewById(R.id.btnRemoveFromCart).setOnClickListener(v -> changeQuantity(item, false));
        }

        @Override
        public int getItemCount() {
            return mOrder.items.size();
        }
    }
}
