/*
 * Lists one line per stored points record, named after the gadget it belongs to. Records come from
 * the user realm and titles from the app realm; a record whose gadget id matches no stored gadget,
 * such as id 0, is shown with the shared-points label.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails;
import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.Realm;

/**
 * The user's available points per take-away gadget (gadget 0: points shared by all gadgets).
 */
public class LoginPointsListFragment extends BaseAppFragment {

    public static LoginPointsListFragment newInstance() {
        return new LoginPointsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // The user realm is opened here and closed once the loop ends; the adapter holds only the
        // built strings, so nothing read from the closed realm is used later.
        Realm userRealm = RealmUtils.getUserRealm();
        for (PointDetails points : userRealm.where(PointDetails.class).findAll()) {
            RealmGadget gadget = getRealm().where(RealmGadget.class).equalTo("id", points.getGadgetId()).findFirst();
            String title = gadget != null ? gadget.getTitle() : getString(R.string.login_points_shared);
            // A gadget titled "Pizza" with 120 available points gives the row "Pizza: 120".
            adapter.add(title + ": " + points.getAvailable());
        }
        userRealm.close();
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.my_points);
    }
}
