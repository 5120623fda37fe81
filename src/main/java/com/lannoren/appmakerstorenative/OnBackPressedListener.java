package com.lannoren.appmakerstorenative;

/**
 * A fragment that takes part in back handling of BaseGadgetActivity.
 */
public interface OnBackPressedListener {
    /**
     * @return true when the press was handled
     */
    boolean onBackPressed();
}
