package com.lannoren.appmakerstorenative.gadgets;

import android.support.v4.app.Fragment;

/**
 * A gadget screen whose items open in a child screen (opened directly for a banner of type "item").
 */
public interface GadgetParentFragment {
    /**
     * @return the child screen class, or null when there is none
     */
    Class<? extends Fragment> getChildFragmentClass();
}
