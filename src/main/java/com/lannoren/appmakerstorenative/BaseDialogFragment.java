package com.lannoren.appmakerstorenative;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDialogFragment;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;

/**
 * Base of the app's dialogs; requests go through the host activity's spice manager. An AppCompat
 * dialog in the theme's dialogTheme (title and width of a phone's dialog).
 */
public class BaseDialogFragment extends AppCompatDialogFragment {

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
