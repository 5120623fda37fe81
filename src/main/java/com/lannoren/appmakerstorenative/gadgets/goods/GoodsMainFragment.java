/*
 * Lists the goods items stored in Realm by supplying the base list fragment with the model class
 * and the screen for a tapped item. getChildFragmentClass names the same child class for callers
 * that need the class rather than an instance.
 */
package com.lannoren.appmakerstorenative.gadgets.goods;

import android.support.v4.app.Fragment;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment;
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the goods items; a tap opens the item in GoodsContentFragment.
 */
public class GoodsMainFragment extends BaseRealmGadgetListFragment<RealmGoodsItem> implements GadgetParentFragment {

    @Override
    public Fragment getChildFragment(RealmGoodsItem data) {
        // The tapped item is not used; each call returns a new GoodsContentFragment built with no
        // data from this method.
        return GoodsContentFragment.newInstance();
    }

    @NotNull
    @Override
    public Class<RealmGoodsItem> getRealmClass() {
        return RealmGoodsItem.class;
    }

    @Override
    public Class<? extends Fragment> getChildFragmentClass() {
        return GoodsContentFragment.class;
    }
}
