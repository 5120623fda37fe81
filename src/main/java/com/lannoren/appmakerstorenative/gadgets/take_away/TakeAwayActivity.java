/*
 * Hosts the take-away gadget screens, where a bottom bar switches between products, order history
 * and cart fragments and clears the back stack each time. On a fresh start it shows the first
 * fragment from the intent, or opens the cart tab. On every creation it requests the tab items,
 * and it requests the server cart only on a fresh start that does not open the cart tab. A Realm
 * listener on all cart rows keeps the bottom-bar badge equal to the cart total for this gadget.
 * Fragments reach shared state through getters: tab items, a per-id item cache, auto-scroll
 * positions and a second spice manager that runs only between onStart and onStop.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.view.View;

import com.lannoren.appmakerstorenative.BaseGadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.ApiSpiceSingleThreadService;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayTabsItemsRequest;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmCart;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TakeAwayActivity extends BaseGadgetActivity implements BottomBarController.BottomBarInteractionListener, TakeAwayDeliveryChooserFragment.DeliveryChooserListener {
    /**
     * Key inside the BUNDLE extra; when it is true, onCreate opens the cart tab instead of the
     * fragment named in FRAGMENT_NAME.
     */
    private static final String OPEN_CART_ARG = "open_cart_arg";

    public static final int TAB_ALL = 0;
    public static final int TAB_NEW = 1;
    public static final int TAB_HOT = 2;
    public static final int TAB_SALE = 3;

    protected BottomBarController mBottomBarController;
    private View subgadgets;
    private View progress;
    private TakeAwayTabsGadgetItems mTabsGadgetItems;
    /**
     * A second request manager, kept apart from getSpiceManager(); cart requests go through it,
     * and its lifecycle is tied to onStart and onStop below.
     */
    private AppSpiceManager mSingleThreadSpiceManager = new AppSpiceManager(ApiSpiceSingleThreadService.class);
    private RealmResults<RealmCart> mCartResults;
    /**
     * Fires on a change to any RealmCart row, not only this gadget's, and recomputes the badge
     * from CartController's total for mGadgetId.
     */
    private RealmChangeListener<RealmResults<RealmCart>> mCartListener = new RealmChangeListener<RealmResults<RealmCart>>() {
        @Override
        public void onChange(RealmResults<RealmCart> element) {
            int totalCount = CartController.getInstance().getTotalCount(getRealm(), mGadgetId);
            mBottomBarController.updateBadgeCount(totalCount);
        }
    };
    /**
     * This cache and the scroll map below are shared with fragments through getters; onCreate
     * recreates both empty, so nothing survives activity recreation.
     */
    private LongSparseArray<List<RealmTakeAwayItem>> mCachedItems;
    private Map<Long, Long> mAutoScrollPositions;
    /**
     * Read from the intent only on a fresh start; it is not saved in onSaveInstanceState.
     */
    private boolean mShowCart;

    public static void start(Context context, boolean withCheckout, Bundle extras) {
        Intent intent = new Intent(context, TakeAwayActivity.class);
        // withCheckout picks TakeAwayItemFragment, otherwise TakeAwayMainFragment; onCreate reads
        // the class name back from FRAGMENT_NAME.
        intent.putExtra(FRAGMENT_NAME, (withCheckout ? TakeAwayItemFragment.class : TakeAwayMainFragment.class).getName());
        intent.putExtra(BUNDLE, extras);
        context.startActivity(intent);
    }

    public static void startFromCart(Context context, long gadgetId, boolean openCart) {
        GadgetParamBundle paramBundle = new GadgetParamBundle();
        // Parent and gadget id are both set to the same id.
        paramBundle.setParentId(gadgetId);
        paramBundle.setGadgetId(gadgetId);
        paramBundle.getBundle().putBoolean(OPEN_CART_ARG, openCart);
        start(context, false, paramBundle.getBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so that the inflated layout picks up
        // the theme.
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_away);
        initBaseUI();
        subgadgets = findViewById(R.id.subgadgets);
        progress = findViewById(android.R.id.progress);
        mBottomBarController = new BottomBarController(this, mBottomBarClickListener);
        mCachedItems = new LongSparseArray<>();
        mAutoScrollPositions = new HashMap<>();
        // Needs mBottomBarController, created just above, because the listener is invoked at once
        // to set the badge.
        initCartListener();
        // Only a fresh start picks the first screen; after recreation the fragment manager
        // restores the fragments, and only the bar selection and tab visibility are restored here.
        if (savedInstanceState == null) {
            mBottomBarController.setSelection(R.id.btnProducts);
            String currentFragmentName = TakeAwayMainFragment.class.getName();
            Bundle bundle = null;
            if (getIntent() != null) {
                bundle = getIntent().getBundleExtra(BUNDLE);
                currentFragmentName = getIntent().getStringExtra(FRAGMENT_NAME);
                // When OPEN_CART_ARG is absent this defaults to false, so the fragment named in
                // FRAGMENT_NAME is shown.
                mShowCart = bundle.getBoolean(OPEN_CART_ARG, false);
            }
            if (mShowCart) {
                // Re-selects the cart button and clears the back stack; the server cart is fetched
                // only in the other branch.
                openFragmentById(R.id.btnCart);
            } else {
                //show first fragment
                gadgetTransactionImpl.onGadgetChildSelected(currentFragmentName, bundle, false);
                // CartController writes the fetched order into Realm, which triggers mCartListener
                // and refreshes the badge.
                fetchCart();
            }
        } else {
            mBottomBarController.onRestoreSavedInstanceState(savedInstanceState);
            checkTabsVisibility();
        }
        // Runs on both paths so that bar visibility always follows the stored gadget settings.
        checkBottomBarSettings();
        // mTabsGadgetItems is never saved, so a recreated activity requests the tab items again.
        initTabs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mBottomBarController.onSaveInstanceState(outState);
    }

    private void initTabs() {
        if (mTabsGadgetItems == null) {
            fetchTabsItems();
        }
    }

    private void initCartListener() {
        mCartResults = getRealm().where(RealmCart.class).findAll();
        mCartResults.addChangeListener(mCartListener);
        // Called once by hand so the badge shows the current count without waiting for the first
        // change.
        mCartListener.onChange(mCartResults);
    }

    private void checkBottomBarSettings() {
        RealmGadget realmGadget = getRealm().where(RealmGadget.class)
                .equalTo("id", mGadgetId)
                .findFirst();
        if (realmGadget != null) {
            GadgetSettings settings = realmGadget.getSettings();
            boolean showBottomBar = realmGadget.getShowBottomBar();
            // The bar is shown when either flag is set; for example, showBottomBar false with
            // zero-price purchase allowed still shows it. With no gadget row, the bar is left as
            // it is.
            mBottomBarController.setVisible(showBottomBar || settings.isAllowPurchaseWithZeroPrice());
            mBottomBarController.applyFFG(settings.isApplyFFG());
        }
    }


    private void checkTabsVisibility() {
        // The sub-gadget tabs appear only while the products button is selected.
        boolean needShow = mBottomBarController.getSelectedId() == R.id.btnProducts;
        setSubgadgetVisible(needShow);
    }

    private View.OnClickListener mBottomBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFragmentById(v.getId());
        }
    };

    @Override
    public void openFragmentById(int id) {
        // The selection is set first so that checkTabsVisibility reads the new id. For an id not
        // handled by the switch, the selection and clearing still happen but no fragment opens.
        mBottomBarController.setSelection(id);
        clearBackStack();
        checkTabsVisibility();
        switch (id) {
            case R.id.btnProducts: {
                openFragment(TakeAwayMainFragment.class);
                break;
            }
            case R.id.btnHistory: {
                openFragment(TakeAwayOrderHistory.class);
                break;
            }
            case R.id.btnCart: {
                openFragment(TakeAwayCartFragment.class);
                break;
            }
        }
    }

    private void setSubgadgetVisible(boolean visible) {
        subgadgets.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGadgetChildSelected(Class<? extends Fragment> fragmentClass, Bundle bundle, boolean addToBackStack) {
        // Navigation that is not added to the back stack starts from an empty stack, so Back
        // cannot return to earlier screens.
        if (!addToBackStack) {
            clearBackStack();
        }
        super.onGadgetChildSelected(fragmentClass, bundle, addToBackStack);
    }

    private void clearBackStack() {
        // The do-while pops at least once, even on an empty stack, and then repeats until no
        // entries remain.
        do {
            getSupportFragmentManager().popBackStackImmediate();
        } while (getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    private Bundle getBundle() {
        // Carries only the gadget id; unlike startFromCart, no parent id is set.
        GadgetParamBundle paramBundle = new GadgetParamBundle();
        paramBundle.setGadgetId(mGadgetId);
        return paramBundle.getBundle();
    }

    private void openFragment(Class<? extends Fragment> fragmentClass) {
        gadgetTransactionImpl.onGadgetChildSelected(fragmentClass, getBundle(), false);
    }

    private void fetchTabsItems() {
        showProgress(true);
        // Uses the default spice manager. On failure only the progress view is hidden and
        // mTabsGadgetItems stays null.
        getSpiceManager().execute(new TakeAwayTabsItemsRequest(this, mGadgetId), new RequestListener<TakeAwayTabsGadgetItems>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showProgress(false);
            }

            @Override
            public void onRequestSuccess(TakeAwayTabsGadgetItems takeAwayGadgetItems) {
                // Stored before listeners are notified, so fragments that call getTATabsItems in
                // onTAUpdate see the new data.
                mTabsGadgetItems = takeAwayGadgetItems;
                showProgress(false);
                populateTabsUpdates();
            }
        });
    }

    public void fetchCart() {
        // Goes through the single-thread manager; on failure the Realm cart is left unchanged.
        getSingleThreadSpiceManager().execute(new TakeAwayShowCartItemsRequest(this, mGadgetId), new RequestListener<TakeAwayOrder>() {
            @Override
            public void onRequestSuccess(TakeAwayOrder takeAwayOrder) {
                CartController.getInstance().updateCart(takeAwayOrder, getRealm(), mGadgetId);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    private void populateTabsUpdates() {
        // The null check guards getFragments, and only fragments that are currently added are
        // notified.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if ((fragment instanceof TakeAwayUpdatesListener) && fragment.isAdded()) {
                    ((TakeAwayUpdatesListener) fragment).onTAUpdate();
                }
            }
        }
    }

    @Override
    public BottomBarController getBottomBarController() {
        return mBottomBarController;
    }

    public TakeAwayTabsGadgetItems getTATabsItems() {
        return mTabsGadgetItems;
    }

    @Override
    public void onDeliveryChosen(Intent data) {
        // The delivery result is passed on only if the process-order fragment is found by tag, is
        // added and implements the listener; otherwise it is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER);
        if (fragment != null && fragment.isAdded() && fragment instanceof TakeAwayDeliveryChooserFragment.DeliveryChooserListener) {
            ((TakeAwayDeliveryChooserFragment.DeliveryChooserListener) fragment).onDeliveryChosen(data);
        }
    }

    public LongSparseArray<List<RealmTakeAwayItem>> getCachedItems() {
        return mCachedItems;
    }

    public Map<Long, Long> getAutoScrollPositions() {
        return mAutoScrollPositions;
    }

    private void showProgress(boolean needShow) {
        progress.setVisibility(needShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        // Started before super.onStart and paired with shouldStop in onStop, so cart requests go
        // through it only while the activity is started.
        mSingleThreadSpiceManager.start(this);
        super.onStart();
    }

    public AppSpiceManager getSingleThreadSpiceManager() {
        return mSingleThreadSpiceManager;
    }

    @Override
    protected void onStop() {
        mSingleThreadSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mCartResults != null) {
            // Detaches the badge listener so that later Realm changes no longer call into this
            // activity.
            mCartResults.removeChangeListener(mCartListener);
        }
        super.onDestroy();
    }

    /**
     * Implemented by fragments that want notice after the tab items arrive; see
     * populateTabsUpdates.
     */
    interface TakeAwayUpdatesListener {
        void onTAUpdate();
    }
}
