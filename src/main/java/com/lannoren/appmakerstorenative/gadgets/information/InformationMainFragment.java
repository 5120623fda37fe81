/*
 * Lists the information entries of one gadget level. By default these are the categories whose
 * parentId, and the items whose categoryId, match the current parent; when show-more is on and a
 * filter is set, they are every entry of the gadget. Settings read in onCreate configure the
 * adapter built in onViewCreated. initRealmQuery then runs the Realm query, subscribes to its
 * results and passes them to setAdapterData, which also rebuilds the header. Search text, the tag
 * dialog result and location updates each lead back to a re-query or a results change, and clicks
 * drill down by opening a new instance of this fragment with the clicked id as parent.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.managers.LocationChecker;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.lannoren.appmakerstorenative.view.SnapTopLinearLayoutManager;

import io.realm.Case;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InformationMainFragment extends BaseRealmGadgetFragment implements RealmChangeListener<RealmResults<RealmInformationItem>>, InformationFragmentAdapter.OnItemClickListener {

    /**
     * Request code the tag filter dialog is targeted with; its result is applied only when it also
     * returns RESULT_CODE.
     */
    public static final int REQUEST_CODE = 100;
    public static final int RESULT_CODE = 101;
    private RecyclerView recyclerView;
    private InformationFragmentAdapter mAdapter;
    private RealmResults<RealmInformationItem> mResults;
    /**
     * Tags found at the current level, with their checked state; null until hasTags builds it,
     * then replaced by the list the filter dialog returns.
     */
    private ArrayList<TagInfoHolder> mTagsList;
    /**
     * When true, checked tags are joined with OR; the starting value false makes every checked tag
     * required.
     */
    private boolean mSelectedOrCondition;
    private LocationChecker mLocationChecker;
    private boolean mIsFilterActive;
    private boolean mIsLocationFilter;
    private boolean mIsRatingsEnabled;
    private boolean mHideQty;
    private boolean mShowMoreEnabled;
    /**
     * Search text, where empty means no text filter; it is kept in the field so the search view
     * can be refilled when the menu is rebuilt.
     */
    private String mFilterString = "";
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated, so the flags are set when the adapter is configured; without
        // stored settings every flag stays false.
        readGadgetSettings();
    }

    private void readGadgetSettings() {
        RealmGadget realmGadget = getRealmGadget();
        if (realmGadget != null && realmGadget.getSettings() != null) {
            GadgetSettings settings = realmGadget.getSettings();
            mIsFilterActive = settings.isFilterActive();
            mIsLocationFilter = settings.isLocationFilter();
            mIsRatingsEnabled = settings.isCommentsEnabled();
            mShowMoreEnabled = settings.isShowMore();
            mHideQty = settings.isHideQty();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gadget_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new SnapTopLinearLayoutManager(getActivity()));
        // The adapter is built once per fragment instance and survives view recreation; only the
        // new RecyclerView is given it again.
        if (mAdapter == null) {
            mAdapter = new InformationFragmentAdapter(getActivity());
            mAdapter.setHideQty(mHideQty);
            mAdapter.setShowMoreEnabled(mShowMoreEnabled);
            mAdapter.setHasRatings(mIsRatingsEnabled, RatingBarUtils.getImageUrl(getRealm(), getGadgetId()));
            mAdapter.setOnItemClickListener(this);
        }
        recyclerView.setAdapter(mAdapter);
        initRealmQuery();
        initLocationChecker();
    }

    /**
     * Rebuilds the results for the current filters and shows them. The old listener is removed
     * first so only one result set calls onChange. Called on view creation, on every search text
     * change and after the tag dialog returns.
     */
    private void initRealmQuery() {
        if (mResults != null) {
            mResults.removeChangeListener(this);
        }

        List<String> checkedTags = getCheckedTags();
        boolean hasCheckedTags = !checkedTags.isEmpty();
        boolean hasFilteredText = !TextUtils.isEmpty(mFilterString);

        RealmQuery<RealmInformationItem> query;
        // With show-more and any filter the query spans the whole gadget, so setAdapterData can
        // put matches from other levels in the separate categories list.
        if (mShowMoreEnabled && (hasCheckedTags || hasFilteredText)) {
            query = getRealm().where(RealmInformationItem.class)
                    .equalTo("gadgetId", getGadgetId());
        } else {
            query = getMainQuery();
        }

        if (hasCheckedTags) {
            // Tag conditions sit in their own group so an OR between them can't bind to the gadget
            // or level conditions. Example: tags A and B with OR give (A or B); without OR they
            // give A and B.
            RealmQuery<RealmInformationItem> group = query.beginGroup();
            for (int i = 0; i < checkedTags.size(); i++) {
                group = group.equalTo("tags.stringValue", checkedTags.get(i));
                if (mSelectedOrCondition && i < checkedTags.size() - 1) {
                    group.or();
                }
            }
            query = group.endGroup();
        }
        if (hasFilteredText) {
            // Titles must start with the text; upper-casing plus the case-insensitive compare
            // makes "caf" and "CAF" match the same entries.
            query = query.beginsWith("searchableTitle", mFilterString.toUpperCase(), Case.INSENSITIVE);
        }
        // Distances are the values last written by updateDistances.
        if (mIsLocationFilter) {
            mResults = query.findAllSorted("distance");
        } else {
            mResults = query.findAllSorted("position");
        }

        mResults.addChangeListener(this);

        if (!hasFilteredText && !hasCheckedTags && mResults.size() == 1) {
            // with no text or tag filter, open the only entry directly
            RealmInformationItem item = mResults.first();
            boolean isTeamMember = isUserTeamMember();
            // Descent stops when the entry is missing, when it is a non-category entry and the
            // user is a team member, or when it is the level already shown; otherwise it becomes
            // the parent and the query reruns. Example: a root holding only category 5 sets parent
            // 5 and shows its children; recursion ends at a level without exactly one entry.
            if (item == null || !item.isCategory() && isTeamMember || item.getId() == getParentId()) {
                setAdapterData(mResults);
            } else {
                setParentId(item.getId());
                initRealmQuery();
            }
        } else {
            setAdapterData(mResults);
        }
    }

    /**
     * Names of the checked tags in list order; empty when the tag list is null or empty.
     */
    private List<String> getCheckedTags() {
        List<String> result = new ArrayList<>();
        if (mTagsList != null && !mTagsList.isEmpty()) {
            for (TagInfoHolder h : mTagsList) {
                if (h.isChecked()) {
                    result.add(h.getName());
                }
            }
        }
        return result;
    }

    @NonNull
    private RealmQuery<RealmInformationItem> getMainQuery() {
        long parentId = getParentId();
        // At root level the query matches parent and category id 0 instead of the current parent
        // id.
        if (isRootLevel()) {
            parentId = 0;
        }
        // The group keeps the OR inside the gadget condition: items whose categoryId is the
        // parent, or categories whose parentId is the parent.
        return getRealm().where(RealmInformationItem.class)
                .equalTo("gadgetId", getGadgetId())
                .beginGroup()
                .equalTo("type", "item")
                .equalTo("categoryId", parentId)
                .or()
                .equalTo("type", "category")
                .equalTo("parentId", parentId)
                .endGroup();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.information_menu, menu);
        // hasTags builds the tag list on its first call, so showFilterDialog does nothing until
        // this menu has been created.
        menu.findItem(R.id.filter).setVisible(hasTags());
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        if (mIsFilterActive) {
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setQueryHint(getString(R.string.information_menu_search));
            // Deferred to the view's queue; the listener is attached after setQuery, so restoring
            // the saved text doesn't trigger a second re-query.
            searchView.post(() -> {
                searchView.setQuery(mFilterString, true);
                searchView.setOnQueryTextListener(mOnQueryTextListener);
            });
        } else {
            searchMenuItem.setVisible(false);
        }
        initMapMenuVisibility(menu.findItem(R.id.route));
        initArticleMenu(menu);
    }

    /**
     * For team members below the root: add shows for a category that allows team adding, and edit
     * shows for an item whose parent category allows team editing.
     */
    private void initArticleMenu(Menu menu) {
        if (!isRootLevel() && isUserTeamMember()) {
            RealmInformationItem item = getRealm().where(RealmInformationItem.class)
                    .equalTo("id", getParentId())
                    .findFirst();
            if (item != null) {
                if ("category".equals(item.getType())) {
                    if (item.isTeamAdding()) {
                        menu.findItem(R.id.menu_item_add_article).setVisible(true);
                    }
                } else {
                    long parentId = item.getCategoryId();
                    RealmInformationItem parent = getRealm().where(RealmInformationItem.class)
                            .equalTo("id", parentId)
                            .findFirst();
                    if (parent != null && parent.isTeamEditing()) {
                        menu.findItem(R.id.menu_item_edit_article).setVisible(true);
                    }
                }
            }
        }
    }

    private boolean isUserTeamMember() {
        RealmUser user = RealmUser.getUser();
        return user != null ? user.isTeamMember() : false;
    }

    /**
     * Collects the distinct tags of the current level once and caches them sorted; later calls
     * only test the cache, so tags of entries added afterwards don't appear.
     */
    private boolean hasTags() {
        if (mTagsList == null) {
            RealmResults<RealmInformationItem> result = getMainQuery().findAll();
            Set<String> tags = new HashSet<>();
            for (RealmInformationItem item : result) {
                for (RealmString tag : item.getTags()) {
                    tags.add(tag.getValue());
                }
            }
            mTagsList = new ArrayList<>();
            for (String s : tags) {
                mTagsList.add(new TagInfoHolder(s, false));
            }
            Collections.sort(mTagsList);
        }
        return !mTagsList.isEmpty();
    }

    @Override
    public void onChange(RealmResults<RealmInformationItem> element) {
        setAdapterData(element);
    }

    /**
     * The header is the entry whose id is the current parent, copied out of Realm so the adapter
     * holds a detached object; with no such entry the root subgadgets and default title are used.
     */
    private void initHeaderView() {
        RealmInformationItem item = getRealm().where(RealmInformationItem.class)
                .equalTo("id", getParentId())
                .findFirst();
        if (item != null) {
            item = getRealm().copyFromRealm(item);
        }
        mAdapter.setRealmInformationItem(item);
        boolean isRated = RatingBarUtils.isItemRated(getRealm(), getParentId());
        mAdapter.setIsItemRated(isRated);
        if (item != null) {
            RealmGadgetItem realmGadgetItem = getGadgetItem();
            List<RealmLong> subGadgetIds = realmGadgetItem == null ? null : realmGadgetItem.getSubGadgetIds();
            initSubgadgets(subGadgetIds);
            // Search stays usable only inside a category; INVISIBLE keeps its space in the bar.
            int visibility = item.isCategory() ? View.VISIBLE : View.INVISIBLE;
            setSearchVisibility(visibility);

            ActionBarUtils.setTitle(getActivity(), item.getTitle());
        } else {
            initRootSubgadgets();
            setDefaultTitle();
        }
    }

    private void setAdapterData(List<RealmInformationItem> elements) {
        if (mAdapter != null) {
            initHeaderView();
            // Checked tags count as a filter only with show-more, where the query spans the gadget.
            boolean hasFilter = !TextUtils.isEmpty(mFilterString) || mShowMoreEnabled && !getCheckedTags().isEmpty();
            List<RealmInformationItem> categories = null;
            // A text filter, or tags with show-more, triggers the split. Direct children of the
            // current level go to the main list, and other matches go to categories.
            if (hasFilter && mShowMoreEnabled) {
                categories = new ArrayList<>();
                List<RealmInformationItem> filtered = new ArrayList<>();
                long parentId = getParentId();
                // Root level is detected here by the parent id equalling the gadget id, and
                // matching then uses 0.
                if (getGadgetId() == parentId) {
                    parentId = 0;
                }
                if (!ListUtils.isEmpty(elements)) {
                    for (RealmInformationItem item : elements) {
                        boolean isCategory = item.isCategory();
                        // Example: with parent 7 and text "caf", an item with categoryId 7 stays
                        // in the main list, while one with categoryId 9 goes to categories.
                        if (isCategory && item.getParentId() == parentId || !isCategory && item.getCategoryId() == parentId) {
                            filtered.add(item);
                        } else {
                            categories.add(item);
                        }
                    }
                }
                elements = filtered;
            }
            // categories stays null unless the split ran.
            mAdapter.setData(elements, categories, hasFilter);
        }
    }

    /**
     * Location tracking runs only at root level with the location filter on, and the checker is
     * created once per fragment instance.
     */
    private void initLocationChecker() {
        if (isRootLevel() && mIsLocationFilter) {
            if (mLocationChecker == null) {
                mLocationChecker = new LocationChecker(getActivity());
                mLocationChecker.connect(false, false);
                mLocationChecker.setCallback(new LocationChecker.LocationCheckerCallback() {
                    @Override
                    public void onLocationChanged(@NonNull Location location) {
                        updateDistances(location);
                    }

                    @Override
                    public void onAddressReceived(Address address) {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
    }

    /**
     * Writes each entry's distance to the given location in meters, truncated to int, in one
     * transaction so result listeners see a single change. Entries without coordinates get
     * Integer.MAX_VALUE, so they sort after located ones in distance order.
     */
    private void updateDistances(Location location) {
        RealmResults<RealmInformationItem> items = getRealm().where(RealmInformationItem.class)
                .equalTo("gadgetId", getGadgetId())
                .findAll();
        getRealm().beginTransaction();
        for (RealmInformationItem item : items) {
            if (item.getLatitude() == null || item.getLongitude() == null) {
                item.setDistance(Integer.MAX_VALUE);
            } else {
                // Built only to call distanceTo; its provider name is not used.
                Location itemLocation = new Location("");
                itemLocation.setLatitude(item.getLatitude());
                itemLocation.setLongitude(item.getLongitude());
                int distance = (int) itemLocation.distanceTo(location);
                item.setDistance(distance);
            }
        }
        getRealm().commitTransaction();
    }

    private void initMapMenuVisibility(MenuItem item) {
        // The route item shows when any entry of the current level has both coordinates.
        if (getMainQuery().isNotNull("latitude")
                .isNotNull("longitude")
                .count() > 0 && item != null) {
            item.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter:
                showFilterDialog();
                break;
            case R.id.menu_item_add_article:
                createOrEditArticle(false);
                break;
            case R.id.menu_item_edit_article:
                createOrEditArticle(true);
                break;
            case R.id.route:
                RouteActivity.start(getActivity(), getGadgetId(), getParentId(), false);
        }
        // Every item, handled or not, also reaches the superclass, whose return value is passed
        // on.
        return super.onOptionsItemSelected(item);
    }

    private void createOrEditArticle(boolean forEdit) {
        openChildFragment(CreateItemFragment.newInstance(getGadgetId(), getParentId(), forEdit), true);
    }

    private void showFilterDialog() {
        if (mTagsList != null) {
            // The dialog gets the current tags and OR flag and reports back to onActivityResult
            // through the target fragment.
            InformationDialogTagsFragment dialog = InformationDialogTagsFragment.newInstance(mTagsList, mSelectedOrCondition);
            dialog.setTargetFragment(this, REQUEST_CODE);
            dialog.show(getFragmentManager(), InformationDialogTagsFragment.class.getCanonicalName());
        }
    }

    private void setSearchVisibility(int visibility) {
        if (searchView != null && searchView.getVisibility() != visibility) {
            searchView.setVisibility(visibility);
        }
    }

    /**
     * Each text change re-runs the query; submit returns false so the view's default handling
     * applies.
     */
    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText != null) {
                mFilterString = newText;
                initRealmQuery();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    /**
     * Forwards the class and arguments, not the instance, to a host implementing the child
     * listener; in any other host nothing opens.
     */
    private void openChildFragment(@NonNull Fragment fragment, boolean addToBackStack) {
        FragmentActivity activity = getActivity();
        if (activity instanceof OnGadgetChildFragmentInteractionListener) {
            ((OnGadgetChildFragmentInteractionListener) activity).onGadgetChildSelected(fragment.getClass(), fragment.getArguments(), addToBackStack);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
            // A missing OR extra defaults to true; the returned list replaces the tag cache and
            // keeps the checked states for the next dialog.
            mSelectedOrCondition = data.getBooleanExtra(InformationDialogTagsFragment.SELECTED_OR_CONDITION, true);
            mTagsList = data.getParcelableArrayListExtra(InformationDialogTagsFragment.ARRAY_LIST_TAGS);
            initRealmQuery();
        }
    }

    @Override
    public void onItemClick(long itemId) {
        openInfoChildFragment(itemId, true);
    }

    @Override
    public void onRatingClick() {
        openChildFragment(InfoRatingsListFragment.newInstance(getGadgetId(), getParentId()), true);
    }

    @Override
    public void onShowMapClick() {
        RouteActivity.start(getActivity(), getGadgetId(), getParentId(), true);
    }

    @Override
    public void onShowMoreClick(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    /**
     * Drill-down: the new instance gets the clicked id as parent, so its main query lists that
     * entry's children.
     */
    private void openInfoChildFragment(long parentId, boolean addToBackStack) {
        GadgetParamBundle params = new GadgetParamBundle();
        params.setGadgetId(getGadgetId());
        params.setParentId(parentId);
        openChildFragment(Fragment.instantiate(getActivity(), InformationMainFragment.class.getName(), params.getBundle()), addToBackStack);
    }

    /**
     * Stops location updates and unsubscribes from the results so no callbacks reach a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        if (mLocationChecker != null) {
            mLocationChecker.disconnect();
        }
        if (mResults != null) {
            mResults.removeChangeListener(this);
        }
        super.onDestroy();
    }
}
