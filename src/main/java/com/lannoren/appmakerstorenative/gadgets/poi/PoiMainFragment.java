/*
 * Lists the POI items from Realm through the base list fragment, using PoiMainFragmentAdapter, no
 * item decoration and the "name" field for search. Tapping a row opens PoiDetailFragment in a
 * gadget activity without an action bar. The options menu adds a map entry that opens
 * PoiMapFragment with this fragment's arguments.
 */
package com.lannoren.appmakerstorenative.gadgets.poi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.GadgetActivityNoActionBar;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment;
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;

import org.jetbrains.annotations.NotNull;

public class PoiMainFragment extends BaseRealmGadgetListFragment<RealmPoiItem> implements GadgetParentFragment {



    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.poi_menu, menu);
    }

    @Override
    protected boolean isReplaceOneItem() {
        return false;
    }

    @Override
    public String getSearchableField() {
        // The returned string is a RealmPoiItem field name, so it must match the model exactly.
        return "name";
    }

    @NotNull
    @Override
    public BaseRealmAdapter<RealmPoiItem> getNewAdapter() {
        return new PoiMainFragmentAdapter(getActivity());
    }

    @Override
    public Fragment getChildFragment(RealmPoiItem item) {
        // The item is not passed on. A fresh detail fragment is returned each time with empty
        // arguments.
        return PoiDetailFragment.newInstance();
    }

    @Override
    public void onItemClick(int position, RealmPoiItem object) {
        // Only the gadget id and the tapped item's id as parent id go into the bundle. The
        // no-action-bar activity is used because the detail fragment installs its own toolbar.
        GadgetParamBundle bundle = new GadgetParamBundle();
        bundle.setGadgetId(getGadgetId());
        bundle.setParentId(object.getId());
        GadgetActivityNoActionBar.start(getActivity(), PoiDetailFragment.class.getCanonicalName(), bundle.getBundle());
    }

    @NotNull
    @Override
    public Class<RealmPoiItem> getRealmClass() {
        return RealmPoiItem.class;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.open_on_map: {
                GadgetParamBundle bundle = new GadgetParamBundle(getArguments());
                // Unlike the detail screen's map entry, this one adds no coordinates and uses the
                // activity with an action bar, so the map gets only this fragment's arguments.
                GadgetActivity.start(getActivity(), PoiMapFragment.class.getCanonicalName(), bundle.getBundle());
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Class<? extends Fragment> getChildFragmentClass() {
        return PoiDetailFragment.class;
    }

}
