/*
 * Builds the profile menu as a RecyclerView whose items depend on stored data. A points item
 * appears when a "take_away" gadget has both reward settings above zero. A delivery-addresses item
 * appears when such a gadget lists "delivery_type" among its obligatory fields. The user realm is
 * opened in onCreateView and closed in onDestroyView, and the user query is made in
 * onActivityCreated. The change listener on that query is attached in onResume and removed in
 * onStop. Item taps replace the shared container with the chosen screen, and the logout action
 * finishes the activity.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.LoginProfileMenuAdapter;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.fragments.MyDeliveryLocationsFragment;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * Profile menu shown as a single RecyclerView. onClick opens a screen by item id: 0 profile, 1
 * delivery addresses, 2 points.
 */
public class LoginProfileMenuFragment extends BaseAppFragment implements LoginProfileMenuAdapter.OnItemClickListener {
    /**
     * User realm opened in onCreateView and closed in onDestroyView. mUserRealmResults is queried
     * from it, so those results are only usable between the two calls.
     */
    private Realm mUserRealm;

    private LoginProfileMenuAdapter mAdapter;

    /**
     * All stored users, set in initPointsMenuItem during onActivityCreated. It is null before
     * that, hence the null checks in onResume and onStop. Only its first element is read for the
     * points count.
     */
    private RealmResults<RealmUser> mUserRealmResults;
    /**
     * Rebuilds the points and delivery items whenever the stored users change. It is attached in
     * onResume and detached in onStop, so updates only arrive while the fragment is started.
     */
    private RealmChangeListener<RealmResults<RealmUser>> mRealmChangeListener = new RealmChangeListener<RealmResults<RealmUser>>() {
        @Override
        public void onChange(RealmResults<RealmUser> element) {
            updatePointsMenuItem(element);
            // Delivery visibility is rechecked on each change because it depends on gadget
            // settings, not on the user. The rebuilt item's subtitle picks up the user's current
            // address count.
            if (isDeliveryMenuVisible()) {
                initDeliveryMenuItem();
            }
        }
    };


    /**
     * Attaches an empty argument bundle; nothing in this class reads arguments.
     */
    public static LoginProfileMenuFragment newInstance() {
        Bundle args = new Bundle();
        LoginProfileMenuFragment fragment = new LoginProfileMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before onActivityCreated, whose initPointsMenuItem queries this realm; it is
        // paired with close() in onDestroyView.
        mUserRealm = RealmUtils.getUserRealm();

        // Without this, onCreateOptionsMenu is not called and the logout action never appears.
        setHasOptionsMenu(true);

        RecyclerView view = new RecyclerView(getActivity());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.setItemAnimator(new DefaultItemAnimator());
        view.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        view.setNestedScrollingEnabled(false);
        mAdapter = new LoginProfileMenuAdapter(getActivity());
        // Taps come back to onClick(int) with the tapped item's id.
        mAdapter.setOnItemClickListener(this);
        view.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBarUtils.setTitle(getActivity(), getString(R.string.profile));

        // Must run here because it creates mUserRealmResults, which onResume attaches the change
        // listener to.
        initPointsMenuItem();

        if (isDeliveryMenuVisible()) {
            initDeliveryMenuItem();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_item_user_logout) {
            // result code 11 tells the calling activity to log the user out
            getActivity().setResult(11);
            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Replaces whatever is in R.id.container and records an unnamed back-stack entry, so Back
     * returns to this menu.
     */
    private void openMenuItem(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Reads gadgets through the base class realm (getRealm()), not mUserRealm. It returns true as
     * soon as any "take_away" gadget has "delivery_type" in its obligatory-field order list. Null
     * settings, null obligatory fields or a null order list skip that gadget, and no match gives
     * false.
     */
    private boolean isDeliveryMenuVisible() {
        RealmResults<RealmGadget> realmGadgets = getRealm()
                .where(RealmGadget.class)
                .equalTo("key", "take_away")
                .findAll();
        for (RealmGadget realmGadget : realmGadgets) {
            GadgetSettings realmGadgetSettings = realmGadget.getSettings();
            if (realmGadgetSettings != null && realmGadgetSettings.getSettingsObligatoryFields() != null
                    && realmGadgetSettings.getSettingsObligatoryFields().getOrder() != null) {
                for (RealmString string : realmGadgetSettings.getSettingsObligatoryFields().getOrder()) {
                    if ("delivery_type".equals(string.getValue())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when any "take_away" gadget has both getPointsReward() and getAmountForPoints() above
     * zero. For example, a reward of 5 with an amount of 0 does not count. Gadgets with null
     * settings are skipped.
     */
    private boolean isPointsMenuVisible() {
        RealmResults<RealmGadget> realmGadgets = getRealm()
                .where(RealmGadget.class)
                .equalTo("key", "take_away")
                .findAll();
        for (RealmGadget realmGadget : realmGadgets) {
            GadgetSettings realmGadgetSettings = realmGadget.getSettings();
            if (realmGadgetSettings != null) {
                if (realmGadgetSettings.getPointsReward() > 0 && realmGadgetSettings.getAmountForPoints() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds the item with id 1, which onClick maps to MyDeliveryLocationsFragment. Nothing is added
     * when RealmUser.getUser() returns null.
     */
    private void initDeliveryMenuItem() {
        RealmUser realmUser = RealmUser.getUser();
        if (realmUser == null) {
            return;
        }
        int locationsCount = realmUser.getLocationsCount();

        LoginProfileMenuAdapter.ProfileMenuItem menuItem = new LoginProfileMenuAdapter.ProfileMenuItem(1, getString(R.string.my_delivery_addresses));
        // The location count fills the format argument of the subtitle string, so 3 saved
        // locations put 3 into that text.
        menuItem.subtitle = getString(R.string.you_have_delivery_addresses, locationsCount);
        mAdapter.addMenuItem(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityCreated runs before the first onResume and normally sets this. The check keeps
        // a missing query from failing here.
        if (mUserRealmResults != null) {
            mUserRealmResults.addChangeListener(mRealmChangeListener);
        }

        // Each resume starts a server refresh of the user. If that refresh changes the stored
        // users, the listener attached above rebuilds the items.
        LoginUpdateUserInfo loginUpdateUserInfo = new LoginUpdateUserInfo(getActivity(), getSpiceManager());
        loginUpdateUserInfo.updateUserFromServer();
    }

    /**
     * Does nothing unless gadget settings enable points. With no stored user the count is 0;
     * otherwise the first user's total is used. For example, 120 points gives the my_points text
     * followed by " (120)", and the item id 2 opens LoginPointsListFragment.
     */
    private void updatePointsMenuItem(RealmResults<RealmUser> realmUserRealmResults) {
        if (!isPointsMenuVisible()) {
            return;
        }
        int points = 0;
        if (!realmUserRealmResults.isEmpty()) {
            RealmUser realmUser = realmUserRealmResults.first();
            points = realmUser.getTotalPoints();
        }
        final String pointsTitle = getString(R.string.my_points) + " (" + points + ")";
        mAdapter.addMenuItem(new LoginProfileMenuAdapter.ProfileMenuItem(2, pointsTitle));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mUserRealmResults != null) {
            // Removes every listener on these results, not only mRealmChangeListener; onResume
            // adds it back.
            mUserRealmResults.removeAllChangeListeners();
        }
    }

    private void initPointsMenuItem() {
        // Queries all users from the user realm rather than the base realm. The results are kept
        // for the change listener.
        mUserRealmResults = mUserRealm.where(RealmUser.class).findAll();
        updatePointsMenuItem(mUserRealmResults);
    }

    @Override
    public void onClick(int itemId) {
        switch (itemId) {
            case 0:
                LoginShowProfile loginShowProfile = LoginShowProfile.newInstance();
                openMenuItem(loginShowProfile);
                break;
            case 1:
                Fragment deliveryFragment = MyDeliveryLocationsFragment.newInstance();
                openMenuItem(deliveryFragment);
                break;
            case 2:
                Fragment pointsFragment = LoginPointsListFragment.newInstance();
                openMenuItem(pointsFragment);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the realm opened in onCreateView, so a recreated view opens a fresh one.
        mUserRealm.close();
        super.onDestroyView();

    }
}
