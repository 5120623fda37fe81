/*
 * Handles gadget navigation for one FragmentActivity. openGadget turns a gadget key into a
 * fragment class name and starts one of three activities with a GadgetParamBundle as extras.
 * onGadgetChildSelected swaps a fragment into R.id.container of the held activity. When either
 * path cannot instantiate a fragment, the user sees an error toast and no navigation happens.
 */
package com.lannoren.appmakerstorenative;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener;
import com.lannoren.appmakerstorenative.fragments.OnGadgetFragmentInteractionListener;
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader;
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiDetailFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayActivity;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.lannoren.appmakerstorenative.utils.Toaster;

public class GadgetTransactionImpl implements OnGadgetFragmentInteractionListener, OnGadgetChildFragmentInteractionListener {

    private FragmentActivity mActivity;

    public GadgetTransactionImpl(FragmentActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onNewGadgetSelected(String fragmentKey, long gadgetId) {
        openGadget(fragmentKey, gadgetId, gadgetId, false);
    }

    /**
     * Opens gadget instance
     * <p></p>
     * Depending on the resolved fragment name starts a particular activity for the gadget
     *
     * @param fragmentKey gadget key, mapped to the fragment name which will be started
     * @param parentId    For distinction between root gadget id and child gadget id
     */
    public void openGadget(String fragmentKey, long gadgetId, long parentId, boolean openChild) {
        try {
            GadgetParamBundle gadgetParamBundle = new GadgetParamBundle();
            gadgetParamBundle.setGadgetId(gadgetId);
            gadgetParamBundle.setParentId(parentId);
            // The current item id takes parentId rather than gadgetId.
            gadgetParamBundle.setCurrentItemId(parentId);
            // This is true only when the caller is MainActivity. BaseGadgetActivity reads it in
            // onSupportNavigateUp to choose between normal up navigation and finish().
            gadgetParamBundle.setCallingFromRoot(mActivity instanceof MainActivity);

            //instantiating fragment name to check instance of it
            String fragmentName = GadgetLoader.getFragmentNameByKey(fragmentKey);
            // This instance is created only so its type can be checked and is never attached. A
            // name that cannot be instantiated lands in the catch block below.
            Fragment fragment = Fragment.instantiate(mActivity, fragmentName);

            //replacing parent fragment name by child's one
            if (openChild && (fragment instanceof GadgetParentFragment)) {
                // Applies only when a child is requested and the resolved fragment is a
                // GadgetParentFragment. A null child class keeps the parent's name.
                Class<?> clazz = ((GadgetParentFragment) fragment).getChildFragmentClass();
                if (clazz != null) {
                    fragmentName = clazz.getName();
                }
            }

            // Routes on the final name. PoiDetailFragment starts GadgetActivityNoActionBar.
            // TakeAwayMainFragment starts TakeAwayActivity, which receives the openChild flag
            // instead of a fragment name. Any other name starts GadgetActivity.
            if (fragmentName.equals(PoiDetailFragment.class.getName())) {
                GadgetActivityNoActionBar.start(mActivity, fragmentName, gadgetParamBundle.getBundle());
            } else
                if (fragmentName.equals(TakeAwayMainFragment.class.getName())) {
                    TakeAwayActivity.start(mActivity, openChild, gadgetParamBundle.getBundle());
            }
            else {
                GadgetActivity.start(mActivity, fragmentName, gadgetParamBundle.getBundle());
            }
        } catch (Fragment.InstantiationException e) {
            Toaster.showError(mActivity, "This gadget is not implemented yet");
            e.printStackTrace();
        }
    }

    /**
     * Replaces {@link R.id#container} with fragment given by param
     */
    public void onGadgetChildSelected(String fragmentClassName, Bundle args, boolean addToBackStack) {
        try {
            Fragment fragment = Fragment.instantiate(mActivity, fragmentClassName, args);
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_to_right);
            transaction.replace(R.id.container, fragment);
            // The back stack entry is named after the fragment class. Without it, the replaced
            // fragment is discarded, and back or up navigation falls through to the activity's own
            // handling.
            if (addToBackStack)
                transaction.addToBackStack(fragmentClassName);
            // commit throws IllegalStateException once the activity has saved its state. That
            // exception is caught below, so the transaction is dropped with only a log line.
            transaction.commit();

        } catch (Fragment.InstantiationException e) {
            Toaster.showError(mActivity, "This gadget is not implemented yet");
            e.printStackTrace();

        } catch (IllegalStateException e) {
            Log.e("GadgetTransactionImpl", "Fragment already lost state");
        }
    }

    @Override
    public void onGadgetChildSelected(Class<? extends Fragment> clazz, Bundle args, boolean addToBackStack) {
        // A null class is ignored and nothing is shown.
        if (clazz != null) {
            onGadgetChildSelected(clazz.getName(), args, addToBackStack);
        }
    }
}
