/*
 * Base class for take-away fragments. In onCreate it copies the gadget settings once into fields
 * that subclasses read, and once the activity exists it hides the activity's category picker.
 * openCart(order, count) writes a server order into the Realm cart through CartController. It then
 * shows a dialog whose button opens the cart either in the current activity or by starting
 * TakeAwayActivity for another gadget. The navigation helpers act only when the host implements
 * BottomBarInteractionListener, while getSingleThreadSpiceManager requires a TakeAwayActivity
 * host.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.Toaster;

public abstract class TakeAwayBaseFragment extends BaseRealmGadgetFragment {
    /**
     * When there are no settings, these fields keep their Java defaults: null and false.
     */
    protected String currency;
    protected boolean showSubProducts;
    protected boolean showCategoryPhoto;
    protected boolean applyFFG;
    protected boolean allowCustomPrices;
    protected boolean allowPurchaseWithZeroPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGadgetSettings();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreate because the picker view belongs to the activity's
        // layout.
        View categoryPickerView = getActivity().findViewById(R.id.llCategoryPicker);
        if (categoryPickerView != null) {
            categoryPickerView.setVisibility(View.GONE);
        }
    }

    private void initGadgetSettings() {
        GadgetSettings gadgetSettings = getGadgetSettings();
        if (gadgetSettings != null) {
            currency = gadgetSettings.getCurrency().getCode();
            showSubProducts = gadgetSettings.isShowSubproducts();
            showCategoryPhoto = gadgetSettings.isShowPhotoOnCategoryDetailsPage();
            applyFFG = gadgetSettings.isApplyFFG();
            allowCustomPrices = gadgetSettings.isAllowCustomPrices();
            allowPurchaseWithZeroPrice = gadgetSettings.isAllowPurchaseWithZeroPrice();
        }
    }

    protected String getGadgetName() {
        RealmGadget realmGadget = getRealmGadget();
        if (realmGadget != null) {
            return realmGadget.getTitle();
        }
        return null;
    }

    public void openCart(final TakeAwayOrder order, final int missingProductsCount) {
        if (order == null || ListUtils.isEmpty(order.items)) {
            // The error text depends on applyFFG; the cart is not touched.
            Toaster.showError(getActivity(), getString(applyFFG ? R.string.error_unable_add_products_to_cart_ffg : R.string.error_unable_add_products_to_cart));
            return;
        }
        final long tiedGadgetId = getTAGadgetIdToOpen(order);
        // Zero means the order lists no widgets; the method then returns silently, before any cart
        // update.
        if (tiedGadgetId == 0L) {
            return;
        }
        final boolean isTiedToCurrentGadget = tiedGadgetId == getGadgetId();
        // The cart is saved under the current gadget id even when the order is tied to a different
        // gadget.
        CartController.getInstance().updateCart(order, getRealm(), getGadgetId());
        String message = getString(applyFFG ? R.string.take_away_add_to_cart_success_ffg : R.string.take_away_add_to_cart_success);
        // For example, with 2 missing products the message becomes the success text, then ".\n",
        // then the not-available notice.
        if (missingProductsCount > 0) {
            message += ".\n";
            message += getString(R.string.some_products_are_not_available_anymore);
        }
        int btnTitle = applyFFG ? R.string.take_away_view_cart_ffg : R.string.take_away_view_cart;
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isTiedToCurrentGadget) {
                            openCart();
                        } else {
                            // Launches a new TakeAwayActivity for the tied gadget with the
                            // open-cart flag set, so it starts on its cart tab.
                            TakeAwayActivity.startFromCart(getActivity(), tiedGadgetId, true);
                        }
                    }
                })
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    protected long getTAGadgetIdToOpen(TakeAwayOrder order) {
        if (order == null || order.widgets == null || order.widgets.isEmpty()) {
            return 0L;
        } else {
            // The current gadget is preferred, otherwise the first listed widget; for example,
            // with widgets [7, 12], current gadget 12 gives 12 and current gadget 5 gives 7.
            return order.widgets.contains(getGadgetId()) ? getGadgetId() : order.widgets.get(0);
        }
    }


    protected void openCart() {
        // Does nothing when the host does not implement the listener.
        if (getActivity() instanceof BottomBarController.BottomBarInteractionListener) {
            ((BottomBarController.BottomBarInteractionListener) getActivity()).openFragmentById(R.id.btnCart);
        }
    }

    protected void openRootLevel() {
        if (getActivity() instanceof BottomBarController.BottomBarInteractionListener) {
            ((BottomBarController.BottomBarInteractionListener) getActivity()).openFragmentById(R.id.btnProducts);
        }
    }

    public AppSpiceManager getSingleThreadSpiceManager() {
        FragmentActivity fragmentActivity = getActivity();
        // Fails fast with an exception instead of returning null when there is no host or the host
        // is another activity.
        if (fragmentActivity == null || !(fragmentActivity instanceof TakeAwayActivity)) {
            throw new IllegalStateException("If you call getSingleThreadSpiceManager(), parent activity should extend TakeAwayActivity");
        }
        return ((TakeAwayActivity) fragmentActivity).getSingleThreadSpiceManager();
    }

}
