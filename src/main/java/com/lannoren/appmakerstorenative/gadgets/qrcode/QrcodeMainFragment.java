/*
 * Lists the QR code items stored in Realm by supplying the base list fragment with the model class
 * and the screen for a tapped item. getChildFragmentClass names the same child class for callers
 * that need the class rather than an instance.
 */
package com.lannoren.appmakerstorenative.gadgets.qrcode;

import android.support.v4.app.Fragment;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment;
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the QR code items; a tap opens the item in QrcodeContentFragment.
 */
public class QrcodeMainFragment extends BaseRealmGadgetListFragment<RealmQrcodeItem> implements GadgetParentFragment {

    @Override
    public Fragment getChildFragment(RealmQrcodeItem data) {
        // The tapped item is not used; each call returns a new QrcodeContentFragment built with no
        // data from this method.
        return QrcodeContentFragment.newInstance();
    }

    @NotNull
    @Override
    public Class<RealmQrcodeItem> getRealmClass() {
        return RealmQrcodeItem.class;
    }

    @Override
    public Class<? extends Fragment> getChildFragmentClass() {
        return QrcodeContentFragment.class;
    }
}
