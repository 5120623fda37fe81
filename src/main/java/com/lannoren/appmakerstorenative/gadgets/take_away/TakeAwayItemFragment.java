/*
 * Shows a single take-away product through the shared TakeAwayFragmentAdapter and handles its add
 * and remove buttons. The base class calls onCurrentItemReady once the view exists, and calls
 * onCartUpdated when the Realm cart changes; onCartUpdated redraws the row's counts. A button
 * press first changes the local cart through CartController, then sends the same change to the
 * server. If the request fails, or the server reports nothing changed, the local change is
 * reversed.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Product detail: the product's header (photo, description) above its row with the +/- buttons.
 */
public class TakeAwayItemFragment extends TakeAwayShoppingBaseFragment implements TakeAwayFragmentAdapter.OnInnerButtonClickListener {

    private RecyclerView rvProducts;
    private TakeAwayFragmentAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gadget_take_away_main, container, false);
        rvProducts = (RecyclerView) view.findViewById(R.id.rvProducts);
        return view;
    }

    @Override
    protected void onCurrentItemReady(@Nullable RealmTakeAwayItem currentItem) {
        // The subgadget panel and the title are set even when there is no item, before the early
        // return.
        adjustSubgadgetsPanel();
        setActionBarTitle();
        if (currentItem == null) {
            return;
        }
        // The adapter is created only here, so it stays null when the item is null; onCartUpdated
        // checks for that.
        mAdapter = new TakeAwayFragmentAdapter(getRealm(), this, currency, getGadgetId());
        mAdapter.setApplyFFG(applyFFG);
        mAdapter.setAllowPurchaseWithZeroPrice(allowPurchaseWithZeroPrice);
        mAdapter.setShowCategoryPhoto(true);
        mAdapter.setCurrentMode(1);
        mAdapter.setHeaderViewItem(currentItem);
        // A one-element list: the same item is both the header and the only data row.
        List<RealmTakeAwayItem> items = new ArrayList<>(1);
        items.add(currentItem);
        mAdapter.setAllTabData(items);
        mAdapter.setOnInnerButtonClicked(this);
        rvProducts.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvProducts.setAdapter(mAdapter);
    }

    @Override
    protected void onCartUpdated() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void processCategoryChooserResult(RealmTakeAwayItem selectedItem) {
        // A category picked in the chooser opens without adding a back-stack entry.
        loadChildFragment(selectedItem, false);
    }

    @Override
    public void onAddRemoveItemClicked(final RealmTakeAwayItem item, final boolean isAdd) {
        // Example: base quantity 3 with 3 in the cart. Pressing minus would drop the count to 0,
        // so a dialog asks first, and OK calls changeCart to remove. A null base quantity never
        // shows the dialog.
        Integer baseQty = item.getBaseQty();
        // Going below the minimum amount empties the line, so it is confirmed first.
        if (!isAdd && baseQty != null && CartController.getInstance().getTotalProductCount(getRealm(), getGadgetId(), item.getId()) == baseQty) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.warning_cart_minimum_amount_of_product, baseQty))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> changeCart(item, false))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            changeCart(item, isAdd);
        }
    }

    private void changeCart(final RealmTakeAwayItem item, final boolean isAdd) {
        // The local cart changes before the request goes out, so the cart listener redraws the row
        // at once.
        CartController.getInstance().addProduct(getRealm(), getGadgetId(), item, isAdd);
        getSingleThreadSpiceManager().execute(new TakeAwayAddRemoveCartFastRequest(getActivity(), getGadgetId(), item, isAdd),
                new RequestListener<TakeAwayAddToCartResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        undo();
                    }

                    @Override
                    public void onRequestSuccess(TakeAwayAddToCartResponse response) {
                        // A null response is treated as success. A zero count of items added or
                        // removed means the server made no change.
                        if (response != null && (isAdd ? response.itemsAdded : response.itemsRemoved) == 0) {
                            undo();
                            if (isAdd) {
                                // Only a rejected addition shows a message; a rejected removal is
                                // undone without one.
                                Toaster.showShort(getActivity(), R.string.take_away_product_not_available_msg);
                            }
                        }
                    }

                    private void undo() {
                        // Skipped once the fragment is detached, so a late reply leaves the local
                        // cart as the first change left it.
                        if (isAdded()) {
                            CartController.getInstance().addProduct(getRealm(), getGadgetId(), item, !isAdd);
                        }
                    }
                });
    }
}
