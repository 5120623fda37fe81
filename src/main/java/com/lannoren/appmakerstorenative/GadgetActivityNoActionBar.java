/*
 * Runs the same startup as GadgetActivity. Because it is this class, initBaseUI leaves the toolbar
 * hidden and unset, and the sliding menu is attached so the action bar cannot open it. Unlike
 * GadgetActivity, it applies no theme.
 */
package com.lannoren.appmakerstorenative;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class GadgetActivityNoActionBar extends BaseGadgetActivity {

    public static void start(Context context, String fragmentName, Bundle args) {
        context.startActivity(getStartIntent(context, fragmentName, args));
    }

    @NonNull
    public static Intent getStartIntent(Context context, String fragmentClassName, Bundle args) {
        return getStartIntent(context, fragmentClassName, args, GadgetActivityNoActionBar.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gadget);
        initBaseUI();
        loadGadgets(savedInstanceState);
    }

}
