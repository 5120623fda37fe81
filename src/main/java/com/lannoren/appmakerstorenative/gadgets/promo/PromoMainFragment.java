/*
 * Hosts the promo gadget screen. Once the activity exists, it places a normal-mode, promo-type
 * PromoListFragment built from its own arguments into flContainer, then runs the base class's
 * initRootSubgadgets.
 */
package com.lannoren.appmakerstorenative.gadgets.promo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;

public class PromoMainFragment extends BaseRealmGadgetFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gadget_promo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPromoFragment();
        initRootSubgadgets();
    }

    private void initPromoFragment() {
        PromoListFragment fragment = PromoListFragment.newInstance(getArguments(), PromoListFragment.TYPE_PROMO, true);
        // replace removes any fragment already in flContainer, so the container holds only this
        // list.
        getChildFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
    }
}
