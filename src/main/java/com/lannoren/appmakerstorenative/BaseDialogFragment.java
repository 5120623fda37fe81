package com.lannoren.appmakerstorenative;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;

/**
 * Base of the app's dialogs; requests go through the host activity's spice manager.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Throws IllegalStateException when the host is not a BaseAppActivity.
     */
    protected AppSpiceManager getSpiceManager() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseAppActivity) {
            return ((BaseAppActivity) activity).getSpiceManager();
        }
        throw new IllegalStateException("If you call getSpiceManager(), parent activity should extend BaseAppActivity");
    }
}
