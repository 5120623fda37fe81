/*
 * Starts a gadget fragment inside the activity_gadget layout with a visible toolbar. In onCreate,
 * the theme is applied before the content view is set. initBaseUI runs after setContentView
 * because it looks up views. loadGadgets adds the fragment only on a fresh start.
 */
package com.lannoren.appmakerstorenative;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class GadgetActivity extends BaseGadgetActivity {

    public static void start(Context context, String fragmentName, Bundle args) {
        context.startActivity(getStartIntent(context, fragmentName, args));
    }

    @NonNull
    public static Intent getStartIntent(Context context, String fragmentClassName, Bundle args) {
        return getStartIntent(context, fragmentClassName, args, GadgetActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gadget);
        initBaseUI();
        loadGadgets(savedInstanceState);
    }
}
