package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.view.MenuItem;

import com.lannoren.appmakerstorenative.R;

import java.util.HashMap;
import java.util.Map;

/**
 * List or grid mode of a gadget's product list, kept per gadget while the app runs. Modes: 0 -
 * automatic (only where allowed), 1 - list, 2 - grid.
 */
public class ViewModeController {

    private static final Map<Long, Integer> sModes = new HashMap<>();

    private final long mGadgetId;
    private final boolean mAutoModeAllowed;
    private int mCurrentMode;

    public ViewModeController(long gadgetId, boolean autoModeAllowed) {
        mGadgetId = gadgetId;
        mAutoModeAllowed = autoModeAllowed;
    }

    public void initCurrentViewMode() {
        Integer mode = sModes.get(mGadgetId);
        mCurrentMode = mode != null ? mode : (mAutoModeAllowed ? 0 : 1);
    }

    public int getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * Automatic, list, grid and round again; list and grid only where automatic is not allowed.
     */
    public void toggle() {
        mCurrentMode = mCurrentMode == 2 ? (mAutoModeAllowed ? 0 : 1) : mCurrentMode + 1;
        sModes.put(mGadgetId, mCurrentMode);
    }

    public void setActionBarIcon(MenuItem item) {
        if (item != null) {
            item.setIcon(mCurrentMode == 0 ? R.drawable.ic_view_mode_auto : mCurrentMode == 1 ? R.drawable.ic_view_mode_list : R.drawable.ic_view_mode_grid);
        }
    }
}
