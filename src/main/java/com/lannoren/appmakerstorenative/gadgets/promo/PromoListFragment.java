/*
 * Shows one product list taken from the first stored RealmPromoContent. The type argument picks
 * the newest, hot, discounted or promo list, and a submitted search query replaces that list with
 * paged server results. onViewCreated reads the arguments, builds the tab strip, the product list
 * and its layout manager, loads the Realm data, asks the server for carts, and starts watching the
 * local carts. Two Realm change listeners keep the list current and are removed in onDestroyView:
 * the promo-content listener reloads the list only while no query is held, and the cart listener
 * just redraws. Adding or removing a product changes the local cart at once and reverts it when
 * the server request fails or reports no change. Tapping a tab, a card's more button or a product
 * opens another instance of this fragment or the take-away activity.
 */
package com.lannoren.appmakerstorenative.gadgets.promo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.PromoCarts;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPromoItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.AllTakeAwayGadgetItemsRequest;
import com.lannoren.appmakerstorenative.data.network.request.PromoShowCartItemsRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest;
import com.lannoren.appmakerstorenative.data.realm.PromoGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmCart;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent;
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayActivity;
import com.lannoren.appmakerstorenative.gadgets.take_away.ViewModeController;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listens to its own Realm promo results, to item and inner-button clicks from the product
 * adapter, and to clicks from the tab adapter.
 */
public class PromoListFragment extends BaseAppFragment implements RealmChangeListener<RealmResults<RealmPromoContent>>,
        PromoFragmentAdapter.OnItemClickListener, PromoFragmentAdapter.OnInnerButtonClickListener,
        PromoTabsAdapter.OnItemClickListener {

    /**
     * List types stored under TYPE_ARG. NEWEST, HOT and DISCOUNTED each select one list and one
     * tab. PROMO selects the promo list, its header and the tab strip.
     */
    public final static int TYPE_NEWEST = 1;
    public final static int TYPE_HOT = 2;
    public final static int TYPE_DISCOUNTED = 3;
    public final static int TYPE_PROMO = 4;

    /**
     * Argument keys. Only the card "more" overload of newInstance writes the two filter keys.
     * LIMIT_ITEMS_ARG is true in normal mode and false in card mode.
     */
    public static final String TYPE_ARG = "type_arg";
    public static final String FILTER_GADGET_TITLE_ARG = "filter_gadget_title_arg";
    public static final String FILTER_GADGET_ID_ARG = "filter_gadget_id_arg";
    public static final String LIMIT_ITEMS_ARG = "limit_items_arg";

    private PromoFragmentAdapter mAdapter;

    private TextView tvNoData;
    private RecyclerView rvProducts;
    private RecyclerView rvTabs;
    private View rlProgress;


    private int mType;
    private long mGadgetId;
    private long mFilterGadgetId;//gadget id to filter in recyclerview
    /**
     * When false (card mode), the adapter filters by mFilterGadgetId, the title comes from the
     * filter argument, and the shop and cart menu items are shown.
     */
    private boolean mLimitItems;
    private ViewModeController mViewModeController;

    /**
     * Every stored RealmPromoContent, but only element 0 is ever read.
     */
    private RealmResults<RealmPromoContent> mPromoGadgetResults;
    /**
     * The last text typed or submitted. While it is non-empty, Realm promo changes do not
     * overwrite the search results on screen.
     */
    private String mSearchQuery;

    /**
     * Redraws every row when any stored cart changes.
     */
    private RealmChangeListener<RealmResults<RealmCart>> mCartListener = new RealmChangeListener<RealmResults<RealmCart>>() {
        @Override
        public void onChange(RealmResults<RealmCart> element) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private RealmResults<RealmCart> mCartResults;
    /**
     * Created again for each submitted search, so paging restarts at STARTING_PAGE_INDEX. It stays
     * null until the first submit.
     */
    private EndlessRecyclerViewScrollListener mScrollListener;
    /**
     * Take-away gadgets keyed by id, built once on the first submitted search. A search result is
     * shown only if its added widget id is found here.
     */
    private LongSparseArray<PromoGadget> mGadgetsArray;

    public PromoListFragment() {
    }

    //called in normal mode
    public static PromoListFragment newInstance(Bundle args, int type, boolean limitItems) {
        PromoListFragment fragment = new PromoListFragment();
        GadgetParamBundle bundle = new GadgetParamBundle(args);
        // The parent id is reset to 0, and the type and mode flag are written into the bundle that
        // becomes the fragment's arguments.
        bundle.setParentId(0l);
        bundle.getBundle().putInt(TYPE_ARG, type);
        bundle.getBundle().putBoolean(LIMIT_ITEMS_ARG, limitItems);
        fragment.setArguments(bundle.getBundle());
        return fragment;
    }

    //called when clicked more button on card
    public static PromoListFragment newInstance(Bundle args, int type, String filterTitle, long filterGadget) {
        // The filter title and id are put straight into the caller's args, and limitItems false
        // selects card mode.
        args.putString(FILTER_GADGET_TITLE_ARG, filterTitle);
        args.putLong(FILTER_GADGET_ID_ARG, filterGadget);
        return newInstance(args, type, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gadget_promo_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first, because the view-mode controller, the tabs and the data loading all read
        // the fields it fills.
        extractArgs();
        setHasOptionsMenu(true);

        // The view mode is kept per gadget id.
        mViewModeController = new ViewModeController(mGadgetId, false);
        mViewModeController.initCurrentViewMode();

        rvTabs = (RecyclerView) view.findViewById(R.id.rvTabs);
        rvProducts = (RecyclerView) view.findViewById(R.id.rvProducts);
        tvNoData = (TextView) view.findViewById(android.R.id.empty);
        rlProgress = view.findViewById(R.id.rlProgress);

        // initRecyclerView must come before setData, fetchCartItems and initCartListener, because
        // each of them hands data to mAdapter or redraws it.
        initTabs();
        initRecyclerView();
        setData();
        fetchCartItems();
        initCartListener();
    }

    private void initTabs() {
        // checkTabsVisibility also hides the strip when tabs are not wanted, so no adapter is
        // attached in that case.
        if (checkTabsVisibility()) {
            rvTabs.setNestedScrollingEnabled(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvTabs.setLayoutManager(layoutManager);

            // Tabs appear in the order newest, discounted, hot.
            List<Integer> tabItemsData = Arrays.asList(TYPE_NEWEST, TYPE_DISCOUNTED, TYPE_HOT);
            PromoTabsAdapter tabsAdapter = new PromoTabsAdapter(getActivity(), tabItemsData);
            tabsAdapter.setOnItemClickListener(this);
            rvTabs.setAdapter(tabsAdapter);
        }
    }

    @Override
    public void onItemClicked(int type) {
        // Opens a normal-mode instance of the tapped type through the host activity. Nothing
        // happens if the activity does not implement the listener.
        if (getActivity() instanceof OnGadgetChildFragmentInteractionListener) {
            Fragment fragment = PromoListFragment.newInstance(getArguments(), type, true);
            ((OnGadgetChildFragmentInteractionListener) getActivity()).onGadgetChildSelected(fragment.getClass(), fragment.getArguments(), true);
        }
    }

    private void initCartListener() {
        // All carts are watched, not only this gadget's.
        mCartResults = getRealm().where(RealmCart.class).findAll();
        mCartResults.addChangeListener(mCartListener);
        // Called once by hand so the list is drawn with the current carts without waiting for a
        // change.
        mCartListener.onChange(mCartResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws all rows each time the fragment resumes.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void extractArgs() {
        // Missing keys read as 0 or false. In normal mode the filter id is therefore 0.
        mGadgetId = getArguments().getLong("gadget_id");
        mType = getArguments().getInt(TYPE_ARG);
        mLimitItems = getArguments().getBoolean(LIMIT_ITEMS_ARG);
        mFilterGadgetId = getArguments().getLong(FILTER_GADGET_ID_ARG);
    }

    private void initRecyclerView() {
        mAdapter = new PromoFragmentAdapter(getActivity(), getRealm(), mGadgetId);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnInnerButtonClicked(this);
        rvProducts.setAdapter(mAdapter);

        // Set after the adapter exists, because the grid's span lookup reads mAdapter.
        setRecyclerViewLayoutManager();
    }

    /**
     * The progress view is stopped only through setRecyclerViewData. The change listener is
     * removed in onDestroyView.
     */
    private void setData() {
        // If no content is stored yet, or the type matches no case, the spinner stays until a
        // later change reaches setRecyclerViewData.
        startProgress();
        mPromoGadgetResults = getRealm().where(RealmPromoContent.class).findAll();
        setData(mPromoGadgetResults);
        // Registered after the first load, so later changes reach onChange.
        mPromoGadgetResults.addChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so mType, mLimitItems and mGadgetId are already set.
        setTitle();
    }

    private void setTitle() {
        //main
        if (mLimitItems) {
            // The main promo list takes the stored gadget's title. If no gadget with that id
            // exists, the title is left unchanged.
            if (mType == TYPE_PROMO) {
                RealmGadget realmGadget = getRealm().where(RealmGadget.class).equalTo("id", mGadgetId).findFirst();
                if (realmGadget != null) {
                    ActionBarUtils.setTitle(getActivity(), realmGadget.getTitle());
                }
            } else {
                // The other normal-mode types use the matching tab string.
                int titleResId = 0;
                switch (mType) {
                    case TYPE_NEWEST:
                        titleResId = R.string.take_away_tab_new;
                        break;
                    case TYPE_HOT:
                        titleResId = R.string.take_away_tab_hot;
                        break;
                    case TYPE_DISCOUNTED:
                        titleResId = R.string.take_away_tab_sale;
                        break;
                }
                ActionBarUtils.setTitle(getActivity(), getString(titleResId));
            }
        } else {
            //in card mode
            String title = getArguments().getString(FILTER_GADGET_TITLE_ARG);
            // Card mode shows the title passed by the card's more button.
            ActionBarUtils.setTitle(getActivity(), title);
        }
    }


    @Override
    public void onChange(RealmResults<RealmPromoContent> element) {
        // Ignored during a search. Clearing the query reloads from mPromoGadgetResults itself.
        if (TextUtils.isEmpty(mSearchQuery)) {
            setData(element);
        }
    }

    private void setData(RealmResults<RealmPromoContent> element) {
        // Empty results leave the list as it is.
        if (!element.isEmpty()) {
            RealmPromoContent realmPromoGadget = element.get(0);
            switch (mType) {
                case TYPE_NEWEST:
                    setRecyclerViewData(realmPromoGadget.getNewest());
                    break;
                case TYPE_DISCOUNTED:
                    setRecyclerViewData(realmPromoGadget.getDiscounted());
                    break;
                case TYPE_HOT:
                    setRecyclerViewData(realmPromoGadget.getHot());
                    break;
                case TYPE_PROMO:
                    // Only the promo type gets a header, and the header is set before the list.
                    setRecyclerViewHeader();
                    setRecyclerViewData(realmPromoGadget.getPromo());
                    break;
            }
        }
    }

    private boolean checkTabsVisibility() {
        // For example, submitting "x" on the promo list hides the strip, and clearing the query
        // shows it again.
        boolean showTabs = mType == TYPE_PROMO && TextUtils.isEmpty(mSearchQuery);
        rvTabs.setVisibility(showTabs ? View.VISIBLE : View.GONE);
        return showTabs;
    }

    private void setRecyclerViewHeader() {
        if (mLimitItems) {
            // Only normal mode sets a header: the gadget's RealmPromoItem copied out of Realm, or
            // null when none is stored.
            RealmPromoItem realmPromoItem = getRealm().where(RealmPromoItem.class).equalTo("gadgetId", mGadgetId).findFirst();
            if (realmPromoItem != null) {
                realmPromoItem = getRealm().copyFromRealm(realmPromoItem);
            }
            mAdapter.setHeaderViewItem(realmPromoItem);
        }
    }

    private void setRecyclerViewData(List<PromoGadget> lst) {
        // Ends the spinner and toggles the empty text. Card mode also passes mFilterGadgetId so
        // the adapter can restrict the list to that gadget.
        stopProgress(ListUtils.isEmpty(lst));
        tvNoData.setVisibility(lst.isEmpty() ? View.VISIBLE : View.GONE);
        if (mLimitItems) {
            mAdapter.setData(lst);
        } else {
            mAdapter.setData(lst, mFilterGadgetId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.promo_list, menu);
        MenuItem menuItem = menu.findItem(R.id.view_mode);
        // The icon reflects the mode that is currently stored.
        mViewModeController.setActionBarIcon(menuItem);

        // Shop and cart appear only in card mode, and both act on the filtered gadget.
        if (!mLimitItems) {
            menu.findItem(R.id.shop).setVisible(true);
            menu.findItem(R.id.cart).setVisible(true);
        }

        // Search is offered only on the main promo list.
        if (mType == TYPE_PROMO && mLimitItems) {
            MenuItem mSearch = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearch);
            searchView.setOnQueryTextListener(mOnQueryTextListener);
            mSearch.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.view_mode:
                switchViewMode(item);
                return true;

            case R.id.shop:
                // Shop opens the filtered gadget's take-away screen, and cart opens its cart.
                openTakeAway(mFilterGadgetId, false);
                return true;

            case R.id.cart:
                openTakeAway(mFilterGadgetId, true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void switchViewMode(MenuItem menuItem) {
        RecyclerView.LayoutManager layoutManager = rvProducts.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so both modes keep their position. For
        // example, if item 12 is first on screen in the list, the grid scrolls back to item 12.
        int position = 0;
        if ((layoutManager instanceof LinearLayoutManager)) {
            position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        mViewModeController.toggle();
        setRecyclerViewLayoutManager();
        mViewModeController.setActionBarIcon(menuItem);
        rvProducts.getLayoutManager().scrollToPosition(position);
    }

    private void setRecyclerViewLayoutManager() {
        // Mode 1 is a list and mode 2 is a grid. Any other mode keeps the current layout manager,
        // but the adapter is still told the mode.
        final int currentMode = mViewModeController.getCurrentMode();
        mAdapter.setCurrentMode(currentMode);
        switch (currentMode) {
            case 1:
                rvProducts.setLayoutManager(new LinearLayoutManager(getActivity()));
                break;

            case 2:
                // Three columns in landscape, two otherwise. The same value is the full-row span
                // used below.
                final int spanCount = getResources().getBoolean(R.bool.isLand) ? 3 : 2;
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
                gridLayoutManager.setSpanSizeLookup(
                        new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                int viewType = PromoListFragment.this.mAdapter.getItemViewType(position);
                                // the header and the group headers take the full row
                                if (viewType == PromoFragmentAdapter.VIEW_TYPE_HEADER || viewType == PromoFragmentAdapter.VIEW_TYPE_GROUP_HEADER) {
                                    return spanCount;
                                }
                                return 1;
                            }
                        });
                rvProducts.setLayoutManager(gridLayoutManager);
                break;

            default:
                break;
        }
        // A search's paging reads positions from the layout manager, so it follows the new one.
        if (mScrollListener != null) {
            mScrollListener.setLayoutManager(rvProducts.getLayoutManager());
        }
    }

    @Override
    public void onItemClicked(RealmTakeAwayItem product) {
        // The target gadget is the product's added widget and the parent is the product itself.
        // The flag passed is whether the product type equals "item".
        GadgetParamBundle bundle = new GadgetParamBundle();
        bundle.setGadgetId(product.getAddedWidgetId());
        bundle.setParentId(product.getId());
        TakeAwayActivity.start(getActivity(), product.getType().equals("item"), bundle.getBundle());
    }

    @Override
    public void onMoreClicked(PromoGadget promoGadget) {
        if (getActivity() instanceof OnGadgetChildFragmentInteractionListener) {
            // Opens a card-mode instance filtered to the tapped gadget, with its title and the
            // current type.
            PromoListFragment fragment = PromoListFragment.newInstance(getArguments(), mType, promoGadget.getTitle(), promoGadget.getId());
            ((OnGadgetChildFragmentInteractionListener) getActivity()).onGadgetChildSelected(fragment.getClass(), fragment.getArguments(), true);
        }
    }

    @Override
    public void onCartClicked(PromoGadget promoGadget) {
        // Opens the cart of the tapped card's gadget.
        openTakeAway(promoGadget.getId(), true);
    }

    private void openTakeAway(long gadgetId, boolean openCart) {
        TakeAwayActivity.startFromCart(getActivity(), gadgetId, openCart);
    }

    @Override
    public void onAddRemoveItemClicked(final PromoGadget promoGadget, final RealmTakeAwayItem product, final boolean viewAdded) {
        // Optimistic update. The local cart is changed under this fragment's gadget id, while the
        // request is sent with the card gadget's id.
        CartController.getInstance().addProduct(getRealm(), mGadgetId, product, viewAdded);
        mAdapter.notifyDataSetChanged();

        TakeAwayAddRemoveCartFastRequest request = new TakeAwayAddRemoveCartFastRequest(getActivity(), promoGadget.getId(), product, viewAdded);
        getSpiceManager().execute(request, new RequestListener<TakeAwayAddToCartResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A failed request undoes the local change.
                restoreProductCount();
            }

            @Override
            public void onRequestSuccess(TakeAwayAddToCartResponse response) {
                // Skips all handling once the fragment is detached.
                if (!isAdded()) {
                    return;
                }

                if (response != null) {
                    // A change counts as refused when an add reports itemsAdded 0 or a remove
                    // reports itemsRemoved 0. For example, adding with itemsAdded 0 reverts the
                    // local change and also shows the not-available toast.
                    boolean restoreCount = (viewAdded ? response.itemsAdded == 0 : response.itemsRemoved == 0);
                    if (restoreCount) {//something wrong happened
                        restoreProductCount();
                    }

                    if (response.itemsAdded == 0 && viewAdded) {
                        Toaster.showShort(getActivity(), R.string.take_away_product_not_available_msg);
                    }
                }
            }

            private void restoreProductCount() {
                if (mAdapter != null) {
                    // Undoes the change by applying the opposite operation to the same product.
                    CartController.getInstance().addProduct(getRealm(), mGadgetId, product, !viewAdded);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Typing only stores the query. A server search starts only on submit, and clearing the query
     * restores the Realm lists and tab visibility and stops the search's paging. A submitted query
     * restarts paging with a new scroll listener from STARTING_PAGE_INDEX.
     */
    private void searchQuery(String query, boolean submit) {
        // Stored before the adapter check, so onChange sees the query even if the list is not
        // ready yet.
        mSearchQuery = query;

        if (mAdapter == null) {
            return;
        }

        if (TextUtils.isEmpty(query)) {
            checkTabsVisibility();
            // The search's paging ends with it.
            rvProducts.setOnScrollListener(null);
            // Brings back the Realm list for the current type, and for the promo type its header
            // too.
            setData(mPromoGadgetResults);
        } else {
            if (submit) {
                checkTabsVisibility();
                // Must run before the first response arrives, because processGadgetItemsResponse
                // reads the map without a null check.
                initGadgetsArray();
                initScrollListener();
                searchProducts(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX);
            }
        }
    }

    private void initGadgetsArray() {
        if (mGadgetsArray == null) {
            mGadgetsArray = new LongSparseArray<>();
            List<RealmGadget> takeAwayWidgets = getRealm().where(RealmGadget.class).equalTo("key", "take_away").findAll();
            for (RealmGadget realmGadget : takeAwayWidgets) {
                PromoGadget promoGadget = new PromoGadget();
                promoGadget.setId(realmGadget.getId());
                promoGadget.setTitle(realmGadget.getTitle());
                promoGadget.setSettings(getRealm().copyFromRealm(realmGadget.getSettings()));
                mGadgetsArray.put(realmGadget.getId(), promoGadget);
            }
        }
    }

    private void initScrollListener() {
        mScrollListener = new EndlessRecyclerViewScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                searchProducts(page);
            }
        };
        mScrollListener.setLayoutManager(rvProducts.getLayoutManager());
        rvProducts.setOnScrollListener(mScrollListener);
    }

    private void searchProducts(int page) {
        // Page STARTING_PAGE_INDEX replaces the list, and every later page is appended.
        final boolean swapResults = page == EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX;
        rlProgress.setVisibility(View.VISIBLE);
        AllTakeAwayGadgetItemsRequest request = new AllTakeAwayGadgetItemsRequest
                (getActivity(), page, mSearchQuery);
        getSpiceManager().execute(request, new RequestListener<RealmTakeAwayItem.TakeAwayGadgetItemWrapper>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                rlProgress.setVisibility(View.GONE);
            }

            @Override
            public void onRequestSuccess(RealmTakeAwayItem.TakeAwayGadgetItemWrapper response) {
                rlProgress.setVisibility(View.GONE);
                // A query cleared meanwhile keeps the promo lists it restored.
                if (!TextUtils.isEmpty(mSearchQuery)) {
                    processGadgetItemsResponse(response, swapResults);
                }
            }
        });
    }

    private void processGadgetItemsResponse(RealmTakeAwayItem.TakeAwayGadgetItemWrapper response, boolean swapContent) {
        if (mAdapter != null && response != null) {
            if (mScrollListener != null) {
                // Tells the scroll listener how many pages exist so it can stop asking for more.
                mScrollListener.setTotalPagesCount(response.totalPagesCount);
            }

            if (response.items != null) {
                List<PromoFragmentAdapter.ListItem> listData = new ArrayList<>();
                for (RealmTakeAwayItem takeAwayItem : response.items) {
                    // Results whose widget is not a take-away gadget are dropped. For example, 10
                    // items with 2 unknown widget ids give 8 rows.
                    PromoGadget promoGadget = mGadgetsArray.get(takeAwayItem.getAddedWidgetId());
                    if (promoGadget != null) {
                        listData.add(new PromoFragmentAdapter.ListItem(takeAwayItem, promoGadget));
                    }
                }
                if (swapContent) {
                    mAdapter.setListData(listData);
                } else {
                    mAdapter.addListData(listData);
                }
            }
        }
    }

    private void fetchCartItems() {
        PromoShowCartItemsRequest request = new PromoShowCartItemsRequest(getActivity(), mGadgetId);
        getSpiceManager().execute(request, new BaseErrorRequestListener<PromoCarts>(getActivity()) {
            @Override
            public void onRequestSuccess(PromoCarts promoCarts) {
                // Only a non-empty cart list updates the local carts. A null or empty response
                // leaves them unchanged.
                if (promoCarts != null && promoCarts.getCarts() != null && !promoCarts.getCarts().isEmpty()) {
                    CartController.getInstance().updatePromoCart(promoCarts.getCarts(), getRealm(), mGadgetId);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onRequestFailure(int code, ErrorResponse errorResponse) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // Both listeners are removed here, so Realm stops calling into a view that is gone.
        if (mPromoGadgetResults != null) {
            mPromoGadgetResults.removeChangeListener(this);
        }
        if (mCartResults != null) {
            mCartResults.removeChangeListener(mCartListener);
        }
        super.onDestroyView();
    }

    /**
     * Both callbacks return false, which leaves the SearchView's default handling in place. A
     * submit starts a server search, and typing only stores the text, or restores the Realm list
     * when the text is cleared.
     */
    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            searchQuery(s, true);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            searchQuery(s, false);
            return false;
        }
    };
}
