package com.lannoren.appmakerstorenative;

import android.os.Bundle;

import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;

/**
 * Launcher and home screen: hosts GadgetListFragment the way GadgetActivity hosts a gadget screen.
 */
public class MainActivity extends BaseGadgetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(FRAGMENT_NAME, GadgetListFragment.class.getName());
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gadget);
        initBaseUI();
        loadGadgets(savedInstanceState);
        // A screen opened over the home (the booking form) sets its own title; the home's comes back with it.
        CharSequence title = getTitle();
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) setTitle(title);
        });
    }
}
