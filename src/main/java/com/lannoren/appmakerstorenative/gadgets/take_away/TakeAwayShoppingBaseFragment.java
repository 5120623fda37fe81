/*
 * Shared base for the take-away catalogue and product screens. It resolves the current item,
 * watches the Realm cart, opens child levels and routes the category picker's result. onCreate
 * reads the item and registers a change listener on all RealmCart rows, which onDestroy removes.
 * onViewCreated then passes the item to the subclass's onCurrentItemReady. loadChildFragment
 * records the tapped item in the TakeAwayActivity scroll map and asks the host to show the next
 * screen.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.RealmCart;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Base of the catalogue and product screens. The current item (null at the gadget root) comes
 * from the arguments, or by the parent id from Realm; the screen is built once its view exists.
 */
public abstract class TakeAwayShoppingBaseFragment extends TakeAwayBaseFragment {

    /**
     * Argument key for the parceled current item. The child screens that this class opens receive
     * it under the same key.
     */
    static final String ITEM_ARG = "take_away_item_arg";

    /**
     * Holds either the parceled argument or an unmanaged copy from Realm; it is null at the gadget
     * root.
     */
    protected RealmTakeAwayItem mTakeAwayGadgetItem;
    /**
     * Set when a child is opened and cleared in onResume.
     */
    private boolean mChildLoading;
    private RealmResults<RealmCart> mCartResults;
    /**
     * Listens to every cart row, not only this gadget's rows, and forwards changes only while the
     * fragment is attached.
     */
    private final RealmChangeListener<RealmResults<RealmCart>> mCartListener = new RealmChangeListener<RealmResults<RealmCart>>() {
        @Override
        public void onChange(RealmResults<RealmCart> element) {
            if (isAdded()) {
                onCartUpdated();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTakeAwayGadgetItem = getArguments().getParcelable(ITEM_ARG);
        // The Realm lookup runs only when there is no item argument, the parent id is non-zero and
        // this is not the root level.
        if (mTakeAwayGadgetItem == null && getParentId() != 0 && !isRootLevel()) {
            // Opened by id (e.g. from a promo): the item is stored with the gadget.
            RealmTakeAwayItem item = getRealm().where(RealmTakeAwayItem.class).equalTo("id", getParentId()).findFirst();
            if (item != null) {
                // copyFromRealm returns an unmanaged copy, so its values stay readable outside the
                // Realm it came from.
                mTakeAwayGadgetItem = getRealm().copyFromRealm(item);
            }
        }
        // The results are live, so the listener fires on any later write to RealmCart, including
        // CartController's writes.
        mCartResults = getRealm().where(RealmCart.class).findAll();
        mCartResults.addChangeListener(mCartListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so a screen that returns from the back stack builds its
        // content again.
        onCurrentItemReady(mTakeAwayGadgetItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker is part of the activity's layout; hosts without it are left as they are.
        View categoryPicker = getActivity().findViewById(R.id.llCategoryPicker);
        if (categoryPicker != null) {
            categoryPicker.setVisibility(View.VISIBLE);
            categoryPicker.setOnClickListener(v -> openCategoryChooser());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mChildLoading = false;
    }

    @Override
    public void onDestroy() {
        // Removed before super, so no later cart change reaches a destroyed fragment.
        mCartResults.removeChangeListener(mCartListener);
        super.onDestroy();
    }

    protected abstract void onCurrentItemReady(@Nullable RealmTakeAwayItem currentItem);

    protected abstract void onCartUpdated();

    protected abstract void processCategoryChooserResult(RealmTakeAwayItem selectedItem);

    /**
     * Opens a category level or a product. The tapped item is remembered as the scroll position
     * of the current level, for the way back.
     */
    void loadChildFragment(RealmTakeAwayItem item, boolean addToBackStack) {
        // The map is keyed by the current item's id, which is null at the root. Returning to this
        // level can then look up the tapped item through getAutoScrollPositionId.
        if (getActivity() instanceof TakeAwayActivity) {
            ((TakeAwayActivity) getActivity()).getAutoScrollPositions().put(getCurrentItemId(), item.getId());
        }
        mChildLoading = true;
        GadgetParamBundle paramBundle = new GadgetParamBundle();
        paramBundle.setGadgetId(getGadgetId());
        paramBundle.setParentId(item.getId());
        paramBundle.getBundle().putParcelable(ITEM_ARG, item);
        // Categories open another catalogue level; every other item opens the product screen.
        Class<? extends Fragment> clazz = item.isCategory() ? TakeAwayMainFragment.class : TakeAwayItemFragment.class;
        ((OnGadgetChildFragmentInteractionListener) getActivity()).onGadgetChildSelected(clazz, paramBundle.getBundle(), addToBackStack);
    }

    /**
     * True from opening a child until this screen resumes again.
     */
    boolean isChildLoading() {
        return mChildLoading;
    }

    /**
     * Returns null when the host is not a TakeAwayActivity or when no position was stored for that
     * category.
     */
    Long getAutoScrollPositionId(Long categoryId) {
        if (getActivity() instanceof TakeAwayActivity) {
            return ((TakeAwayActivity) getActivity()).getAutoScrollPositions().get(categoryId);
        }
        return null;
    }

    private Long getCurrentItemId() {
        return mTakeAwayGadgetItem == null ? null : mTakeAwayGadgetItem.getId();
    }

    /**
     * The root shows the gadget's own subgadgets. A nested level shows the gadget item's subgadget
     * ids, or an empty list when the gadget item is missing.
     */
    void adjustSubgadgetsPanel() {
        if (mTakeAwayGadgetItem == null) {
            initRootSubgadgets();
        } else {
            RealmGadgetItem gadgetItem = getGadgetItem();
            initSubgadgets(gadgetItem == null ? new ArrayList<RealmLong>() : gadgetItem.getSubGadgetIds());
        }
    }

    void setActionBarTitle() {
        if (mTakeAwayGadgetItem == null) {
            setDefaultTitle();
        } else {
            ActionBarUtils.setTitle(getActivity(), mTakeAwayGadgetItem.getName());
        }
    }

    private void openCategoryChooser() {
        Intent intent = new Intent(getActivity(), ChooseCategoryActivity.class);
        intent.putExtra("gadget_id", getGadgetId());
        // Only a category item is passed to the picker; from a product screen none is passed.
        if (mTakeAwayGadgetItem != null && mTakeAwayGadgetItem.isCategory()) {
            intent.putExtra(ChooseCategoryActivity.SUBCATEGORY_ITEM_ARG, mTakeAwayGadgetItem);
        }
        startActivityForResult(intent, ChooseCategoryActivity.CATEGORY_CHOOSER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, non-OK results, a null Intent and a missing item.
        if (requestCode == ChooseCategoryActivity.CATEGORY_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            RealmTakeAwayItem selectedItem = data.getParcelableExtra(ChooseCategoryActivity.CATEGORY_ARG);
            if (selectedItem != null) {
                processCategoryChooserResult(selectedItem);
            }
        }
    }
}
