package com.lannoren.appmakerstorenative.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Host of gadget screens: shows a child screen of the current gadget in its container.
 */
public interface OnGadgetChildFragmentInteractionListener {
    void onGadgetChildSelected(Class<? extends Fragment> clazz, Bundle bundle, boolean addToBackStack);
}
