/*
 * Shows one level of a take-away catalogue, meaning the current category or the gadget's top
 * level, as a paged list or grid of items with promo tabs, search and cart buttons. Once the base
 * class reports the current item, the fragment skips down through chains of single-category
 * levels, then builds the adapter, layout manager and overscroll handler, and fetches pages
 * through the endless scroll listener. An overscroll past the threshold at the list's real edge
 * moves to the previous or next sibling category, climbing up through parent links when a level
 * has none. All of this shares mTakeAwayGadgetItem, mTakeAwayGadgetItems and mScrollListener,
 * which are rebuilt together whenever the level changes.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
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
import android.widget.RelativeLayout;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextCategoryRequest;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems;
import com.lannoren.appmakerstorenative.gadgets.promo.PromoTabsAdapter;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import org.jetbrains.annotations.Nullable;

public class TakeAwayMainFragment extends TakeAwayShoppingBaseFragment implements TakeAwayFragmentAdapter
    .OnInnerButtonClickListener, TakeAwayFragmentAdapter.OnItemClickListener, TakeAwayActivity
    .TakeAwayUpdatesListener, PromoTabsAdapter.OnItemClickListener {

  /**
   * Minimum absolute overscroll offset, in the decorator's offset units, that arms a move to a
   * neighbour category.
   */
  public static final int SWIPE_THRESHOLD = 50;

  private RecyclerView rvProducts;
  private RecyclerView rvTabs;
  private RelativeLayout rlProgress;
  private TakeAwayFragmentAdapter mAdapter;
  private PromoTabsAdapter mTabsAdapter;

  /**
   * Recreated for each new level or search, so its page count, reverse mode and loaded state never
   * carry over from the previous list.
   */
  private EndlessRecyclerViewScrollListener mScrollListener;

  private String mSearchQuery;
  private ViewModeController mViewModeController;

  /**
   * True while a page request is in flight; it blocks arming a swipe and blocks starting a search.
   */
  private boolean mIsLoading;
  /**
   * Set during a drag that passes the threshold and consumed on release, so one drag opens at most
   * one neighbour.
   */
  private boolean mActivateSwipe;
  /**
   * Loaded items of the current level in display order; null means nothing is loaded yet and
   * initUI must fetch.
   */
  private List<RealmTakeAwayItem> mTakeAwayGadgetItems;

  /**
   * Promo tab currently shown, passed both to the products adapter and to the tabs adapter.
   */
  private int mSelectedTab;

  /**
   * Time of the last accepted cart tap, used to debounce add and remove clicks.
   */
  private long mLastRequestTime;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The listener is created here, before any view exists, because initUI and
    // setRecyclerViewLayoutManager dereference it unconditionally.
    mViewModeController = new ViewModeController(getGadgetId(), true);
    initScrollListener();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_gadget_take_away_main, container, false);
    // View mode is restored before the views are looked up; the adapter and layout manager are
    // only set later, in initUI.
    mViewModeController.initCurrentViewMode();
    rvProducts = (RecyclerView) view.findViewById(R.id.rvProducts);
    rlProgress = (RelativeLayout) view.findViewById(R.id.rlProgress);
    rvTabs = (RecyclerView) view.findViewById(R.id.rvTabs);
    return view;
  }

  @Override
  protected void onCurrentItemReady(@Nullable RealmTakeAwayItem currentItem) {
    // The base class calls this once the current item is known; it is the entry point that
    // eventually leads to initUI.
    checkForCategoryWithOneItem();
  }

  private void adjustSwipeRefreshLayout() {
    // A new decorator is attached on each call (initUI and view mode switches), so it wraps the
    // layout manager that is current at that time.
    VerticalOverScrollBounceEffectDecorator overScrollDecorator = new VerticalOverScrollBounceEffectDecorator(new
        RecyclerViewOverScrollDecorAdapter
        (rvProducts));
    // States: 1 and 2 - dragging from either side, 3 - bouncing back after release
    overScrollDecorator.setOverScrollUpdateListener((decor, state, offset) -> {
      // Example: dragging at the bottom to offset -60 arms the swipe (60 > 50); the release update
      // in state 3 with a negative offset then calls openNeighbor(true).
      if (Math.abs(offset) > SWIPE_THRESHOLD && (state == 1 || state == 2)) {
        if (!mIsLoading) {
          mActivateSwipe = true;
        }
      } else if (state == 3) {
        if (mActivateSwipe) {
          mActivateSwipe = false;
          openNeighbor(offset < 0);
        }
      }
    });
  }

  /**
   * In forward mode pages load downwards, so the top is always the real start and "previous" is
   * always allowed, while "next" waits until every page is loaded; reverse mode mirrors this.
   * Example: forward mode with 2 of 3 pages loaded lets the user reach the previous category but
   * not the next one.
   */
  private void openNeighbor(final boolean isNext) {
    // Only move to a neighbor category once the list edge in that direction has been reached
    if (getCategoryId() != null && ((!isNext && !mScrollListener.isReverseMode())
        || (!isNext && mScrollListener.isReverseMode() && mScrollListener.isAllDataLoaded())
        || (isNext && mScrollListener.isReverseMode())
        || (isNext && !mScrollListener.isReverseMode() && mScrollListener.isAllDataLoaded()))) {
      getSpiceManager().execute(new TakeAwayNextCategoryRequest(getActivity(), getGadgetId(), getCategoryId(), isNext),
          new AppSpiceManager.ErrorRequestListener<RealmTakeAwayItem>() {

            @Override
            public void onRequestFailure(int httpCode, ErrorResponse error) {
              // No neighbor on this level, try the parent level
              if (isAdded() && httpCode == 404) {
                // The climb starts from the current item, so the first neighbour lookup is made at
                // its parent level.
                openNeighborCategory(isNext, mTakeAwayGadgetItem);
              }
            }

            @Override
            public void onRequestSuccess(RealmTakeAwayItem realmTakeAwayItem) {
              if (isAdded()) {
                if (mTakeAwayGadgetItem != null) {
                  // A sibling shares the current item's parent link, which keeps later climbs
                  // through openNeighborCategory possible.
                  realmTakeAwayItem.setRootItem(mTakeAwayGadgetItem.getRootItem());
                }
                initCurrentItem(realmTakeAwayItem, isNext);
              }
            }

            @Override
            public void onNoNetwork() {

            }
          });
    }
  }

  /**
   * Going backwards opens the neighbour in reverse mode, so its last page loads first and the user
   * lands next to the category they came from.
   */
  private void initCurrentItem(RealmTakeAwayItem parent, boolean isNext) {
    mTakeAwayGadgetItem = parent;
    mTakeAwayGadgetItems = null;

    initScrollListener();
    mScrollListener.setTotalPagesCount(parent.getTotalPagesCount());
    mScrollListener.setReverseMode(!isNext);
    initUI();
  }

  /**
   * Recursion ends when a level has no parent link; each 404 moves one level higher.
   */
  private void openNeighborCategory(final boolean isNext, final RealmTakeAwayItem parentCategory) {
    if (parentCategory == null) {
      return;
    }

    getSpiceManager().execute(new TakeAwayNextCategoryRequest(getActivity(), getGadgetId(), parentCategory
        .getParentId(), isNext), new AppSpiceManager.ErrorRequestListener<RealmTakeAwayItem>() {

      @Override
      public void onRequestFailure(int httpCode, ErrorResponse error) {
        if (isAdded() && httpCode == 404) {
          openNeighborCategory(isNext, parentCategory.getRootItem());
        }
      }

      @Override
      public void onRequestSuccess(RealmTakeAwayItem realmTakeAwayItem) {
        if (isAdded()) {
          // The found item is a sibling of parentCategory's parent (the level asked about), so it
          // takes that parent's own parent link, which keeps later climbs possible.
          realmTakeAwayItem.setRootItem(parentCategory.getRootItem() == null ? null
              : parentCategory.getRootItem().getRootItem());
          initCurrentItem(realmTakeAwayItem, isNext);
        }
      }

      @Override
      public void onNoNetwork() {

      }
    });
  }

  @Override
  protected void onCartUpdated() {
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
  }

  @Nullable
  private Long getCategoryId() {
    // Null at the gadget's top level; requests then go out without a category.
    return mTakeAwayGadgetItem == null ? null : mTakeAwayGadgetItem.getId();
  }

  /**
   * At the top level the check reads the cached gadget items from Realm; for a category it uses
   * the item's own count. In both cases a lone child triggers a network lookup instead of showing
   * a one-entry list.
   */
  private void checkForCategoryWithOneItem() {
    if (mTakeAwayGadgetItem == null) {
      RealmResults<RealmGadgetItem> childCategories = getRealm().where(RealmGadgetItem.class)
          .equalTo("gadgetId", getGadgetId()).findAll();
      if (childCategories.size() == 1 && "category".equals(childCategories.first().getType())) {
        updateItem(null);
      } else {
        initUI();
      }
    } else if (mTakeAwayGadgetItem.getItemsCount() == 1) {
      updateItem(mTakeAwayGadgetItem.getId());
    } else {
      initUI();
    }
  }

  /**
   * id is null for the gadget's top level; only the first page is requested with no search query,
   * since only single-page answers are descended into.
   */
  private void updateItem(@Nullable final Long id) {
    startProgress();
    getSpiceManager().execute(
        new TakeAwayGadgetItemsRequest(getActivity(), getGadgetId(), id, EndlessRecyclerViewScrollListener
            .STARTING_PAGE_INDEX, null, null),
        new RequestListener<RealmTakeAwayItem.TakeAwayGadgetItemWrapper>() {

          @Override
          public void onRequestFailure(SpiceException spiceException) {
            stopProgress(false);
            // The level is shown as it is, with its list and adapter, as after any other answer.
            if (isAdded()) {
              initUI();
            }
          }

          @Override
          public void onRequestSuccess(RealmTakeAwayItem.TakeAwayGadgetItemWrapper result) {
            stopProgress(false);
            if (isAdded()) {
              // A single-page answer that holds exactly one category is entered directly; its
              // parent link is set first so neighbour navigation can climb back, and the check
              // repeats for chains of single categories.
              if (result.items != null && result.totalPagesCount == 1 && result.items.size() == 1 && "category".equals
                  (result.items.get(0).getType())) {
                result.items.get(0).setRootItem(mTakeAwayGadgetItem);
                mTakeAwayGadgetItem = result.items.get(0);
                checkForCategoryWithOneItem();
              } else {
                initUI();
              }
            }
          }
        });
  }

  /**
   * Order matters: the adapter must exist before setRecyclerViewLayoutManager calls setCurrentMode
   * on it, and the layout manager must be set before the overscroll decorator wraps the list.
   */
  private void initUI() {
    adjustSubgadgetsPanel();

    initRecyclerView();
    setRecyclerViewLayoutManager();
    adjustSwipeRefreshLayout();

    if (mTakeAwayGadgetItems == null) {
      if (mScrollListener.isReverseMode()) {
        // In reverse mode loading starts from the last page and moves towards the first.
        fetchProducts(mScrollListener.getTotalPagesCount(), true);
      } else {
        fetchProducts(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, true);
      }
    } else {
      mAdapter.setAllTabData(mTakeAwayGadgetItems);
      mAdapter.notifyDataSetChanged();
    }

    // In reverse mode the category header belongs at the top, which is only the real start once
    // all pages are loaded; otherwise processGadgetItemsResponse adds it when the first page
    // arrives.
    if (!mScrollListener.isReverseMode() || mScrollListener.isAllDataLoaded()) {
      setHeader(mTakeAwayGadgetItem);
    } else {
      setHeader(null);
    }

    if (mTakeAwayGadgetItems != null) {
      autoScrollList();
    }

    setActionBarTitle();
  }

  /**
   * Positions are offset by the header count because the adapter places headers before the items.
   */
  private void autoScrollList() {
    Long autoScrollPositionId = getAutoScrollPositionId(getCategoryId());
    if (autoScrollPositionId != null) {
      for (int i = 0; i < mTakeAwayGadgetItems.size(); i++) {
        if (mTakeAwayGadgetItems.get(i).getId() == autoScrollPositionId) {
          postListScrolling(i + mAdapter.getHeadersCount());
          return;
        }
      }

      // If the remembered item is not among the loaded items, the list goes to the end opposite
      // its loading direction: the first item in reverse mode, the last item otherwise.
      if (mScrollListener.isReverseMode()) {
        postListScrolling(mAdapter.getHeadersCount());
      } else {
        postListScrolling(mAdapter.getItemCount() - 1);
      }
    }
  }

  private void initRecyclerView() {
    // A fresh adapter is built for every level, so all of its settings and listeners have to be
    // applied again here.
    mAdapter = new TakeAwayFragmentAdapter(getRealm(), this, currency, getGadgetId());
    mAdapter.setApplyFFG(applyFFG);
    mAdapter.setAllowPurchaseWithZeroPrice(allowPurchaseWithZeroPrice);
    rvProducts.setAdapter(mAdapter);
    rvProducts.setItemAnimator(new DefaultItemAnimator());
    mAdapter.setOnItemClickListener(this);
    mAdapter.setOnInnerButtonClicked(this);
    mAdapter.setShowCategoryPhoto(showCategoryPhoto);

    // Pushes the activity's current promo tab data into the new adapter and rebuilds the tab bar.
    onTAUpdate();
  }

  private void setHeader(RealmTakeAwayItem headerItem) {
    mAdapter.setHeaderViewItem(headerItem);
    // The scroll listener has to know the header count so its load-more trigger counts only real
    // items.
    mScrollListener.setHeadersCount(mAdapter.getHeadersCount());
  }

  /**
   * replaceResult true discards the loaded list; false appends or prepends the page, depending on
   * the scroll listener's mode.
   */
  private void fetchProducts(final int page, final boolean replaceResult) {
    showProgress(true);
    mIsLoading = true;
    getSpiceManager().execute(
        new TakeAwayGadgetItemsRequest(getActivity(), getGadgetId(), getCategoryId(), page,
            mSearchQuery, null),
        new RequestListener<RealmTakeAwayItem.TakeAwayGadgetItemWrapper>() {

          @Override
          public void onRequestFailure(SpiceException spiceException) {
            // A failed page is not retried; the flag is cleared so swipes and searches work again.
            mIsLoading = false;
            showProgress(false);
          }

          @Override
          public void onRequestSuccess(RealmTakeAwayItem.TakeAwayGadgetItemWrapper result) {
            mIsLoading = false;
            showProgress(false);
            if (isAdded() && result != null) {
              processGadgetItemsResponse(result, page, replaceResult);
            }
          }
        });
  }

  private void processGadgetItemsResponse(RealmTakeAwayItem.TakeAwayGadgetItemWrapper result,
                                          int page, boolean replaceResult) {
    // Mode 0 is automatic, the layout depends on the loaded level
    if (mTakeAwayGadgetItems == null && mViewModeController.getCurrentMode() == 0) {
      setRecyclerViewLayoutManager();
    }
    mScrollListener.setTotalPagesCount(result.totalPagesCount);
    if (mTakeAwayGadgetItems != null && !replaceResult) {
      int newItemsCount = result.items.size();
      if (mScrollListener.isReverseMode()) {
        mTakeAwayGadgetItems.addAll(0, result.items);
        mAdapter.setAllTabData(mTakeAwayGadgetItems);
        // Prepended items go after the headers. Example: with 1 header and 20 new items, positions
        // 1 to 20 are inserted.
        mAdapter.notifyItemRangeInserted(mAdapter.getHeadersCount(), newItemsCount);
      } else {
        // Taken before appending, this is the first new adapter position, headers included.
        int positionStart = mAdapter.getItemCount();
        mTakeAwayGadgetItems.addAll(result.items);
        mAdapter.setAllTabData(mTakeAwayGadgetItems);
        mAdapter.notifyItemRangeInserted(positionStart, newItemsCount);
      }
    } else {
      mTakeAwayGadgetItems = result.items;
      mAdapter.setAllTabData(mTakeAwayGadgetItems);
      mAdapter.notifyDataSetChanged();
    }
    if (mScrollListener.isReverseMode()) {
      // The starting page is the real top of the list in reverse mode, so the header is added now
      // and its slot is announced as an insertion at position 0.
      if (page == EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX) {
        setHeader(mTakeAwayGadgetItem);
        mAdapter.notifyItemInserted(0);
      }
      // The last page is the first one loaded in reverse mode, so the list is taken to its end;
      // with a single page both branches run.
      if (page == result.totalPagesCount) {
        postListScrolling(mAdapter.getItemCount() - 1);
      }
    }
  }

  private void showProgress(boolean show) {
    // Request callbacks can arrive after the fragment has been detached, so the view is only
    // touched while it is added.
    if (isAdded()) {
      rlProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  private void postListScrolling(final int position) {
    // Posting delays the scroll until after the pending layout of the changed data, so the target
    // position already exists.
    rvProducts.post(new Runnable() {
      @Override
      public void run() {
        rvProducts.scrollToPosition(position);
      }
    });
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.take_away_menu, menu);
    MenuItem searchItem = menu.findItem(R.id.search);
    final SearchView searchView = (SearchView) searchItem.getActionView();
    // When the menu is recreated, an active search is restored into an expanded search view
    // without submitting it again.
    if (!TextUtils.isEmpty(mSearchQuery)) {
      searchItem.expandActionView();
      searchView.setQuery(mSearchQuery, false);
    }
    searchView.setOnQueryTextListener(mOnQueryTextListener);

    MenuItem viewModeItem = menu.findItem(R.id.take_away_view_mode);
    mViewModeController.setActionBarIcon(viewModeItem);
  }

  @Override
  protected void processCategoryChooserResult(RealmTakeAwayItem selectedItem) {
    loadChildFragment(selectedItem, false);
  }

  private void searchQuery(String q) {
    // Searches are dropped while a page or a child fragment is loading, or before the adapter
    // exists; the query is only stored once it is accepted.
    if (isAdded() && !mIsLoading && mAdapter != null && !isChildLoading()) {
      mSearchQuery = q;
      initListAndFetchFirstPage();
    }
  }

  private void initListAndFetchFirstPage() {
    // A new scroll listener also resets reverse mode, so search results always load from the first
    // page downwards.
    mTakeAwayGadgetItems = null;
    initScrollListener();
    fetchProducts(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, true);
  }

  private void initScrollListener() {
    mScrollListener = new EndlessRecyclerViewScrollListener() {
      @Override
      public void onLoadMore(int page, int totalItemsCount) {
        fetchProducts(page, false);
      }
    };
  }

  private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String query) {
      searchQuery(query);
      // Returning false lets the SearchView run its default submit handling.
      return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      // Only clearing the text acts on change, which restores the unfiltered list without
      // searching on every keystroke.
      if (newText.isEmpty()) {
        searchQuery(newText);
      }
      return false;
    }
  };

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.take_away_view_mode) {
      switchViewMode(item);
    }
    return super.onOptionsItemSelected(item);
  }

  private void switchViewMode(MenuItem item) {
    RecyclerView.LayoutManager layoutManager = rvProducts.getLayoutManager();
    // GridLayoutManager extends LinearLayoutManager, so this captures the first visible position
    // in both list and grid mode and restores it after the switch.
    int position = layoutManager instanceof LinearLayoutManager ?
        ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : 0;
    mViewModeController.toggle();
    setRecyclerViewLayoutManager();
    adjustSwipeRefreshLayout();
    mViewModeController.setActionBarIcon(item);
    rvProducts.scrollToPosition(position);
  }

  private void setRecyclerViewLayoutManager() {
    // Modes: 0 - automatic, 1 - list, 2 - grid
    int currentMode = mViewModeController.getCurrentMode();
    if (currentMode == 0) {
      // Automatic mode shows a grid for levels that hold products and a list for category-only
      // levels.
      currentMode = currentLevelContainsProducts() ? 2 : 1;
    }

    mAdapter.setCurrentMode(currentMode);
    switch (currentMode) {
      case 1:
        rvProducts.setLayoutManager(new LinearLayoutManager(getActivity()));
        break;
      case 2:
        final int spanCount = getResources().getBoolean(R.bool.isLand) ? 3 : 2;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
          @Override
          public int getSpanSize(int position) {
            // View type 0 is the header, which takes the full row
            if (mAdapter.getItemViewType(position) == TakeAwayFragmentAdapter.VIEW_TYPE_HEADER) {
              return spanCount;
            }
            return 1;
          }
        });
        rvProducts.setLayoutManager(gridLayoutManager);
        break;
    }
    // The scroll listener needs the new layout manager to read visible positions, and
    // setOnScrollListener replaces any listener set earlier.
    mScrollListener.setLayoutManager(rvProducts.getLayoutManager());
    rvProducts.setOnScrollListener(mScrollListener);
  }

  private boolean currentLevelContainsProducts() {
    if (mTakeAwayGadgetItem == null) {
      // At the top level the answer comes from the cached Realm items of type "item" for this
      // gadget.
      return getRealm().where(RealmGadgetItem.class)
          .equalTo("gadgetId", getGadgetId())
          .equalTo("type", "item")
          .count() > 0;
    }
    return mTakeAwayGadgetItem.getProductsCount() > 0;
  }

  private void setRecyclerViewReverseMode(boolean reverseMode) {
    if (rvProducts.getLayoutManager() instanceof LinearLayoutManager) {
      ((LinearLayoutManager) rvProducts.getLayoutManager()).setReverseLayout(reverseMode);
    }
  }

  @Override
  public void onTAUpdate() {
    // Does nothing before initRecyclerView has run or outside TakeAwayActivity; the selected tab
    // is reapplied because the adapter receives new tab data.
    if (mAdapter != null && getActivity() instanceof TakeAwayActivity) {
      TakeAwayTabsGadgetItems tabsItems = ((TakeAwayActivity) getActivity()).getTATabsItems();
      adjustTabLayout(tabsItems);
      mAdapter.setTakeAwayTabsGadgetItems(tabsItems);
      mAdapter.showTab(mSelectedTab);
      mAdapter.notifyDataSetChanged();
    }
  }

  private void adjustTabLayout(TakeAwayTabsGadgetItems tabsItems) {
    if (tabsItems != null) {
      rvTabs.setNestedScrollingEnabled(false);
      rvTabs.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

      List<Integer> tabTypeList = new ArrayList<>();
      // The "all" tab is always first; the other tabs are added only when their lists are not
      // empty.
      tabTypeList.add(TakeAwayActivity.TAB_ALL);
      if (!ListUtils.isEmpty(tabsItems.getNewestItems())) {
        tabTypeList.add(TakeAwayActivity.TAB_NEW);
      }
      if (!ListUtils.isEmpty(tabsItems.getHotItems())) {
        tabTypeList.add(TakeAwayActivity.TAB_HOT);
      }
      if (!ListUtils.isEmpty(tabsItems.getDiscountedItems())) {
        tabTypeList.add(TakeAwayActivity.TAB_SALE);
      }

      mTabsAdapter = new PromoTabsAdapter(getActivity(), tabTypeList);
      mTabsAdapter.setCurrentTab(mSelectedTab);
      mTabsAdapter.setOnItemClickListener(this);
      rvTabs.setAdapter(mTabsAdapter);
    }

    // The bar is hidden when only the "all" tab exists, since there would be nothing to choose;
    // with null tab data the existing tabs adapter decides.
    if (mTabsAdapter != null && mTabsAdapter.getItemCount() > 1) {
      rvTabs.setVisibility(View.VISIBLE);
    } else {
      rvTabs.setVisibility(View.GONE);
    }
  }

  @Override
  public void onItemClicked(int typeTab) {
    // Selecting the tab that is already shown is ignored; a new tab jumps to the top of the list.
    if (mAdapter != null && mSelectedTab != typeTab) {
      mSelectedTab = typeTab;
      rvProducts.scrollToPosition(0);
      mAdapter.showTab(mSelectedTab);
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onItemClicked(RealmTakeAwayItem realmItem) {
    // The parent link set here lets neighbour navigation from the child climb back up through this
    // level.
    realmItem.setRootItem(mTakeAwayGadgetItem);
    loadChildFragment(realmItem, true);
  }

  @Override
  public void onAddRemoveItemClicked(RealmTakeAwayItem item, boolean isAdd) {
    long currentTime = System.currentTimeMillis();
    // Example: taps at 1000 ms and 1300 ms leave only the first accepted; a tap at 1600 ms is
    // accepted, since the time is only updated for accepted taps. abs also rejects taps when the
    // clock has moved backwards.
    if (Math.abs(mLastRequestTime - currentTime) < 500) {
      return;
    }

    mLastRequestTime = currentTime;
    checkBaseQty(item, isAdd);
  }

  private void sendAddRemoveRequest(RealmTakeAwayItem item, final boolean isAdd) {
    // The cart is changed locally before the server answers so the count updates at once; any
    // failed or empty answer reverts it.
    CartController.getInstance().addProduct(getRealm(), getGadgetId(), item, isAdd);
    mAdapter.notifyDataSetChanged();
    getSingleThreadSpiceManager()
        .execute(new TakeAwayAddRemoveCartFastRequest(getActivity(), getGadgetId(), item, isAdd),
            new RequestListener<TakeAwayAddToCartResponse>() {
              @Override
              public void onRequestFailure(SpiceException exception) {
                restoreProductCount();
              }

              @Override
              public void onRequestSuccess(TakeAwayAddToCartResponse response) {
                if (isAdded() && response != null) {
                  // Zero items added or removed means the server did not apply the change, so the
                  // local change is undone by applying the opposite operation.
                  boolean emptyResponse = isAdd ? response.itemsAdded == 0 : response.itemsRemoved == 0;
                  if (emptyResponse) {
                    restoreProductCount();
                  }

                  if (response.itemsAdded == 0 && isAdd) {
                    Toaster.showShort(getActivity(), R.string.take_away_product_not_available_msg);
                  }
                }
              }

              // Undoes the local change by applying the opposite add or remove, only while the
              // fragment is still added.
              private void restoreProductCount() {
                if (isAdded() && mAdapter != null) {
                  CartController.getInstance().addProduct(getRealm(), getGadgetId(), item, !isAdd);
                  mAdapter.notifyDataSetChanged();
                }
              }
            });
  }

  private void checkBaseQty(RealmTakeAwayItem item, boolean isAdd) {
    // Removing at exactly the base quantity would take the product below its minimum, so the user
    // must confirm first; cancel does nothing.
    if (!isAdd && item.getBaseQty() != null &&
        CartController.getInstance().getTotalProductCount(getRealm(), getGadgetId(), item.getId()) == item.getBaseQty()) {

      new AlertDialog.Builder(getContext())
          .setTitle(getContext().getString(R.string.warning_cart_minimum_amount_of_product, item.getBaseQty()))
          .setPositiveButton(android.R.string.ok, (dialog, which) -> sendAddRemoveRequest(item, isAdd))
          .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
          })
          .show();
    } else {
      sendAddRemoveRequest(item, isAdd);
    }
  }

}
