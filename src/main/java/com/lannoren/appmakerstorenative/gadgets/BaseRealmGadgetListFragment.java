/*
 * Lists the Realm objects of a subclass-supplied class that belong to the current gadget,
 * optionally filtered by a case-insensitive contains match on one searchable field. When the view
 * is created, it runs the query asynchronously. If exactly one item matches, no search is active
 * and the shortcut is enabled, the list is skipped and this fragment is replaced by that item's
 * child fragment. Otherwise the results are bound to an adapter and watched for changes. Tapping
 * an item opens its child fragment with param_id set to the item's id and the item's subgadgets in
 * the panel. Each change of search text rebuilds the query, and the old results always lose their
 * listener before being replaced or destroyed.
 */
package com.lannoren.appmakerstorenative.gadgets;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;

import io.realm.Case;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.jetbrains.annotations.NotNull;

public abstract class BaseRealmGadgetListFragment<T extends RealmObject & RealmItem & RealmListItem> extends BaseRealmGadgetFragment
        implements BaseRealmAdapter.OnItemClickListener<T>, RealmChangeListener<RealmResults<T>> {

    private BaseRealmAdapter<T> mAdapter;

    private RecyclerView recyclerView;

    private RealmResults<T> mDataResults;

    /**
     * Null or empty means no filter. The field survives view recreation, so an active search also
     * suppresses the single-item shortcut.
     */
    private String mSearchString;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_with_progress, container, false);
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the panel with the gadget's subgadgets first; the single-item shortcut below
        // replaces the panel again.
        initRootSubgadgets();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(getLayoutManager());
        RecyclerView.ItemDecoration itemDecoration = getItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }

        RealmQuery<T> query = getRealmQuery();

        // A recreated view drops the listener of the results it replaces.
        if (mDataResults != null) {
            mDataResults.removeAllChangeListeners();
        }
        mDataResults = findAllAsync();

        // count() runs synchronously on the same query, so the shortcut is decided before the
        // async results arrive. A single item opens without a back-stack entry, so pressing back
        // leaves the gadget altogether.
        if (isReplaceOneItem() && query.count() == 1 && TextUtils.isEmpty(mSearchString)) {
            // load() blocks until the async results are ready, so get(0) reads a loaded element.
            mDataResults.load();
            T data = mDataResults.get(0);
            replaceOneItem(data);
        } else {
            mAdapter = getNewAdapter();
            mAdapter.setData(mDataResults);
            mAdapter.setOnItemClickListener(this);

            recyclerView.setAdapter(mAdapter);

            // The listener is registered only in the list branch, so onChange fires only when an
            // adapter exists.
            mDataResults.addChangeListener(this);
        }
    }

    protected boolean isReplaceOneItem() {
        // Subclasses return false to always show the list, even for a single item.
        return true;
    }

    protected void replaceOneItem(T data) {
        replaceFragment(data, false);
    }

    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
    }

    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Returns null when the subclass provides no child; the base replaceFragment then does
     * nothing.
     */
    protected Fragment getChildFragmentWithParentId(@NotNull T data) {
        Fragment fragment = getChildFragment(data);
        if (fragment == null) {
            return null;
        }

        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        // Passes the item's id to the child under param_id, creating arguments first if the child
        // has none.
        arguments.putLong("param_id", data.getId());
        return fragment;
    }

    public BaseRealmAdapter<T> getListAdapter() {
        return mAdapter;
    }

    @NotNull
    public BaseRealmAdapter<T> getNewAdapter() {
        return new BaseRealmAdapter<>(getActivity());
    }

    ///////////////////////////////////////////////////////////
    //////////// RealmChangeListener
    ///////////////////////////////////////////////////////////
    @Override
    public void onChange(RealmResults<T> element) {
        if (mAdapter != null) {
            // Passes whether the results are empty to stopProgress before the list redraws.
            stopProgress(element.isEmpty());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a list adapter the single-item shortcut ran, and its replace already set the
        // child's subgadget panel.
        if (recyclerView.getAdapter() != null) {
            initRootSubgadgets();
        }
        setDefaultTitle();
    }

    public abstract Fragment getChildFragment(T data);

    @NotNull
    public abstract Class<T> getRealmClass();

    public String getSearchableField() {
        // Null turns search off. The search menu appears only for a non-empty field, and
        // getRealmQuery filters only once text has been typed into that menu.
        return null;
    }

    ///////////////////////////////////////////////////////
    //////////// BaseRealmAdapter.OnItemClickListener
    ///////////////////////////////////////////////////////
    @Override
    public void onItemClick(int position, T item) {
        replaceFragment(item, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!TextUtils.isEmpty(getSearchableField()) && getActivity() != null) {
            // The cast assumes the host is an AppCompatActivity.
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                SearchView searchView = new SearchView(supportActionBar.getThemedContext());
                menu.add(R.string.base_fragment_search_view)
                        .setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                searchView.setQueryHint(getString(R.string.base_fragment_search_view));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Returning false leaves submission to the default handling; filtering
                        // already happens on every text change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Each keystroke replaces the results with a new async query.
                        mSearchString = s;
                        updateAdapterQuery();
                        return true;
                    }
                });
            }
        }
    }

    private void updateAdapterQuery() {
        // Does nothing when the shortcut branch ran, because no adapter exists to rebind.
        if (mAdapter != null) {
            if (mDataResults != null) {
                mDataResults.removeAllChangeListeners();
            }
            mDataResults = findAllAsync();
            mDataResults.addChangeListener(this);
            mAdapter.setData(mDataResults);
        }
    }

    public RealmResults<T> findAllAsync() {
        return getRealmQuery().findAllAsync();
    }

    public RealmQuery<T> getRealmQuery() {
        // Builds a fresh query on every call from the gadget id and the current search text.
        RealmQuery<T> query = getRealm().where(getRealmClass())
                .equalTo("gadgetId", getGadgetId());

        if (!TextUtils.isEmpty(mSearchString))
            query.contains(getSearchableField(), mSearchString, Case.INSENSITIVE);

        return query;
    }

    private void replaceFragment(T data, boolean addToBackStack) {
        long gadgetId = getGadgetId();
        // The tapped item's id becomes the parent id used to find its RealmGadgetItem.
        long parentId = data.getId();
        RealmGadgetItem childItem = getGadgetItem(gadgetId, parentId);

        // If the item has no RealmGadgetItem, the ids are null and the new panel gets no subgadget
        // list.
        final RealmList<RealmLong> subgadgetIds = (childItem != null) ? childItem.getSubGadgetIds() : null;

        replaceFragment(getChildFragmentWithParentId(data), addToBackStack, subgadgetIds);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        if (mDataResults != null) {
            // Listeners are removed before super.onDestroy, so no change can reach a destroyed
            // fragment.
            mDataResults.removeAllChangeListeners();
        }
        super.onDestroy();
    }
}
