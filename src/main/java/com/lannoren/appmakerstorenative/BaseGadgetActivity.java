package com.lannoren.appmakerstorenative;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.lannoren.appmakerstorenative.adapters.SlidingMenuAdapter;
import com.lannoren.appmakerstorenative.adapters.gadget_list.OnGadgetItemClickListener;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAdmobItem;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener;
import com.lannoren.appmakerstorenative.fragments.OnGadgetFragmentInteractionListener;
import com.lannoren.appmakerstorenative.glide_transformations.BackgroundTransformation;
import com.lannoren.appmakerstorenative.glide_transformations.GlideBackgroundTarget;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

/**
 * Should be extended by each activity that will hold gadgets
 * GadgetActivity and GadgetActivityNoActionBar that holds different gadgets extend this activity
 * <p></p>
 * Every base UI method is stored here:
 * <p>Init menu</p>
 * <p>Init toolbar</p>
 * <p>Load data</p>
 * <p></p>
 * InitBaseUI method should be called inside onCreate method
 */
public abstract class BaseGadgetActivity extends BaseAppActivity implements OnGadgetFragmentInteractionListener, OnGadgetChildFragmentInteractionListener, OnGadgetItemClickListener, RealmChangeListener<RealmResults<RealmGadget>> {

    public static final String FRAGMENT_NAME = "fragmentName";
    public static final String BUNDLE = "bundle";
    public static final String GADGET_KEY_EXTRA = "gadgetKey";
    public static final String GADGET_ID_EXTRA = "gadgetId";
    /**
     * Read from inside the BUNDLE extra, not from the intent's top-level extras.
     */
    public static final String NOT_SHOW_MENU_EXTRA = "not_show_menu_extra";
    protected long mGadgetId;
    private boolean mIsCallingFromRoot;
    private FrameLayout flAdViewContainer;

    private boolean mNotShowMenu;
    private View backgroundView;
    private SlidingMenu slidingMenu;
    private RecyclerView rvMenuItems;
    private Realm mRealm;
    private RealmResults<RealmGadget> mGadgetResults;
    protected GadgetTransactionImpl gadgetTransactionImpl;   // holds impl class for gadget transaction

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before subclasses call initBaseUI, which queries it. Closed last in onDestroy.
        mRealm = Realm.getDefaultInstance();
        extractArgs();
        gadgetTransactionImpl = new GadgetTransactionImpl(this);
    }

    private void extractArgs() {
        Intent intent = getIntent();
        // The bundle may be null. It is still passed to GadgetParamBundle, and mNotShowMenu then
        // stays false.
        Bundle bundle = intent.getBundleExtra(BUNDLE);

        GadgetParamBundle gadgetParamBundle = new GadgetParamBundle(bundle);
        mGadgetId = gadgetParamBundle.getGadgetId();
        mIsCallingFromRoot = gadgetParamBundle.isCallingFromRoot();

        if (bundle != null) {
            mNotShowMenu = bundle.getBoolean(NOT_SHOW_MENU_EXTRA);
        }
    }

    /**
     * Sets color theme
     * <p></p>
     * Should be invoked before {@link Activity#setContentView(int)}
     */
    protected void applyTheme() {
        // GadgetActivity calls this before super.onCreate, so the window and content view are
        // built with the chosen theme.
        boolean light = AppContentSettings.getInstance().isLight();
        setTheme(light ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
    }

    /**
     * Initialize base UI
     * <p></p>
     * Holds initialization of slidingMenu, toolbar, background, title, actionBar
     * <p></p>
     * Should be called when view are ready
     */
    protected void initBaseUI() {
        backgroundView = findViewById(android.R.id.background);
        // The layout must contain R.id.toolbar for every class except GadgetActivityNoActionBar,
        // since it is used without a null check.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (!(this instanceof GadgetActivityNoActionBar)) {
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            ActionBarUtils.setColor(getSupportActionBar());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        setTitle();
        // With the menu suppressed, the background, sliding menu and ad banner are all skipped.
        // slidingMenu stays null and closeSlidingMenu returns false.
        if (!mNotShowMenu) {
            loadBackground();
            adjustSlidingMenu();
            adjustAdmob();
        }
    }

    private void adjustAdmob() {
        // Only the first stored ad item is used. The banner is shown only when the container
        // exists and both ids are non-empty.
        RealmAdmobItem realmAdmobItem = mRealm.where(RealmAdmobItem.class).findFirst();
        flAdViewContainer = (FrameLayout) findViewById(R.id.flAdViewContainer);

        if (realmAdmobItem != null && flAdViewContainer != null && !TextUtils.isEmpty(realmAdmobItem.getUnitId()) && !TextUtils.isEmpty(realmAdmobItem.getAppId())) {
            MobileAds.initialize(getApplicationContext(), realmAdmobItem.getAppId());
            String AD_UNIT_ID = realmAdmobItem.getUnitId();
            AdRequest adRequest = new AdRequest.Builder().build();
            adView = new AdView(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            adView.setLayoutParams(layoutParams);
            // Clearing first keeps a repeated call from stacking banners.
            flAdViewContainer.removeAllViews();
            flAdViewContainer.addView(adView);
            flAdViewContainer.setBackgroundColor(AppContentSettings.getInstance().getBackgroundColor());
            // Size and unit id must be set before loadAd.
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AD_UNIT_ID);
            adView.loadAd(adRequest);
        }
    }

    /**
     * Loads gadgets into view, if it's necessary
     * <p></p>
     * if {@link #onCreate(Bundle)} was invoked after activity was recreated, than previous gadget
     * will be reused, there is no need to load new one
     *
     * @param savedInstanceState states of gadget view that was saved.
     */
    protected void loadGadgets(Bundle savedInstanceState) {
        // recreating the same fragments is not needed because views already exist
        if (savedInstanceState == null) {
            try {
                Intent intent = getIntent();
                Bundle bundle = intent.getBundleExtra(BUNDLE);
                // FRAGMENT_NAME must be a fragment class name. An unknown class raises
                // InstantiationException, which shows a toast and leaves the container empty.
                Fragment fragment = Fragment.instantiate(this, intent.getStringExtra(FRAGMENT_NAME), bundle);

                FragmentManager fragMan = getSupportFragmentManager();
                FragmentTransaction fragTransaction = fragMan.beginTransaction();
                fragTransaction.replace(R.id.container, fragment);
                fragTransaction.commit();
            } catch (Fragment.InstantiationException e) {
                Toaster.showError(this, "This gadget is not implemented yet");
                e.printStackTrace();
            }
        }
    }

    /**
     * At first checks if drawer is opened, then checks opened fragment from subgadgets container.
     * Answer from first fragment which has opened stack is returned
     * Otherwise {@link Activity#onBackPressed()} behavior is called
     */
    @Override
    public void onBackPressed() {
        // An open sliding menu consumes the back press before any fragment sees it.
        if (closeSlidingMenu()) {
            return;
        }

        // iterate thru fragment tree to find fragments with stack, back from last submenu to parent menus
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Only visible fragments implementing OnBackPressedListener take part, in
            // FragmentManager order. The first one that handles the press, or has a child back
            // stack to pop, ends the search.
            if (fragment != null && fragment.isVisible()) {
                if (fragment instanceof OnBackPressedListener) {
                    OnBackPressedListener backListener = (OnBackPressedListener) fragment;
                    boolean isHandled = backListener.onBackPressed();
                    if (isHandled) {
                        return;
                    } else {
                        // check the back stack
                        FragmentManager fmChild = fragment.getChildFragmentManager();
                        if (fmChild.getBackStackEntryCount() > 0) {
                            fmChild.popBackStack();
                            return;
                        }
                    }
                }
            }
        }

        // if there are no fragments with opened stack, reacts as usual
        super.onBackPressed();
    }

    @Override
    public void onNewGadgetSelected(String fragmentKey, long gadgetId) {
        gadgetTransactionImpl.onNewGadgetSelected(fragmentKey, gadgetId);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up pops this activity's back stack first. When opened from MainActivity it uses default
        // Up navigation; otherwise it finishes. false is returned in the first and last cases.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (mIsCallingFromRoot) {
            return super.onSupportNavigateUp();
        } else{
            finish();
        }

        return false;
    }

    @Override
    public void onGadgetChildSelected(Class<? extends Fragment> clazz, Bundle bundle, boolean addToBackStack) {
        gadgetTransactionImpl.onGadgetChildSelected(clazz, bundle, addToBackStack);
    }


    // region MENU

    /**
     * Sets background to activity
     * <p></p>
     * Background is set only if image and background view are already initialized
     * Also background opacity is set into #FFFFFF
     * <p></p>
     * If background image is empty, then background color is the same as container color
     */
    private void loadBackground() {
        AppContentSettings settings = AppContentSettings.getInstance();

        final FrameLayout subgadgets = (FrameLayout) findViewById(R.id.subgadgets);
        // R.id.subgadgets must exist whenever the menu is shown, since it is used without a null
        // check.
        subgadgets.setBackgroundColor(settings.getBackgroundColor());

        final Photo image = settings.getBackgroundImage(this);
        if (image != null && backgroundView != null) {
            // The transformation needs the view's real size. Loading therefore waits for a layout
            // pass with non-zero width and height, then removes the listener so the image loads
            // once.
            backgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (backgroundView.getHeight() > 0 && backgroundView.getWidth() > 0) {
                        Glide.with(BaseGadgetActivity.this)
                                .load(image.getOriginal())
                                .transform(new BackgroundTransformation(BaseGadgetActivity.this, backgroundView))
                                .into(new GlideBackgroundTarget(backgroundView));
                        backgroundView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        View view = findViewById(R.id.rlBgOverlay);
        if (view != null)
            view.setBackgroundColor(Color.argb((int) ((1 - settings.getBackgroundOpacity()) * 255f), Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));
    }

    private void setTitle() {
        RealmGadget gadget = mRealm.where(RealmGadget.class).equalTo("id", mGadgetId).findFirst();
        // The default title stays when no gadget has mGadgetId.
        if (gadget != null) setTitle(gadget.getTitle());
    }

    private void adjustSlidingMenu() {
        AppContentSettings settings = AppContentSettings.getInstance();

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        //not allowing SlidingMenu be opened by whole content
        slidingMenu.setTouchmodeMarginThreshold(getResources().getDimensionPixelSize(R.dimen.sliding_menu_margin));
        // Offset is 30% of the screen width, so the open menu covers 70%. A 1080 px screen gives
        // an offset of 324 px.
        slidingMenu.setBehindOffset((int) (getResources().getDisplayMetrics().widthPixels * .3));
        boolean canBeOpenedByActionBar = !(this instanceof GadgetActivityNoActionBar);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW, canBeOpenedByActionBar);
        slidingMenu.setMenu(R.layout.sliding_menu);
        slidingMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
        slidingMenu.setBackgroundColor(settings.getBackgroundColor());

        // The list lives inside the menu layout, so it can only be looked up after setMenu.
        rvMenuItems = (RecyclerView) slidingMenu.getMenu().findViewById(R.id.rvMenuItems);
        rvMenuItems.setLayoutManager(new LinearLayoutManager(this));

        rvMenuItems.setNestedScrollingEnabled(false);

        // top-level finished gadgets, loaded asynchronously
        mGadgetResults = getRealm().where(RealmGadget.class)
                .equalTo("isSub", false)
                .equalTo("isFinished", true)
                .findAllSortedAsync("position");
        // The async query may still be empty here. The adapter keeps this live list, and onChange
        // refreshes it once results arrive.
        setGadgetsMenu(mGadgetResults);
        mGadgetResults.addChangeListener(this);
    }

    @Override
    public void onChange(RealmResults<RealmGadget> element) {
        setGadgetsMenu(element);
    }

    /**
     * Adds gadgets to menu.
     */
    private void setGadgetsMenu(List<RealmGadget> items) {
        // Only the first call passes data. Later calls just notify, so the adapter must keep the
        // same live results list.
        if (rvMenuItems.getAdapter() != null) {
            rvMenuItems.getAdapter().notifyDataSetChanged();
        } else {
            SlidingMenuAdapter adapter = new SlidingMenuAdapter(this);
            adapter.setData(items);
            adapter.setOnGadgetItemClickListener(this);
            rvMenuItems.setAdapter(adapter);
        }
    }

    /**
     * Tries to close sliding menu if it's showing. If it was not, then false is returned
     */
    public boolean closeSlidingMenu() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) {
            // Called only while the menu is showing, so toggling closes it. true tells the caller
            // the press was consumed.
            slidingMenu.toggle(true);
            return true;
        }
        return false;
    }

    /**
     * Referens a gadgetsMenu {@link OnGadgetItemClickListener} interface
     *
     * @param gadget if null, then user gone home
     */
    @Override
    public void onGadgetClicked(@Nullable RealmGadget gadget) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity and finishes the activities above it. A
        // null gadget opens MainActivity without extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (gadget != null) {
            Bundle b = new Bundle();
            b.putLong(GADGET_ID_EXTRA, gadget.getId());
            b.putString(GADGET_KEY_EXTRA, gadget.getKey());
            intent.putExtras(b);
        }

        startActivity(intent);
    }

//endregion

//region STATICS

    @NonNull
    protected static Intent getStartIntent(Context context, String fragmentClassName, Bundle args, Class<?> activityClass) {
        // FRAGMENT_NAME is read by loadGadgets. BUNDLE is read by extractArgs and also becomes the
        // fragment's arguments.
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(FRAGMENT_NAME, fragmentClassName);
        intent.putExtra(BUNDLE, args);
        return intent;
    }

//endregion


    //region LIFECYCLE
    protected Realm getRealm() {
        return mRealm;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(adView != null) adView.pause();
    }

    @Override
    protected void onDestroy() {
        // The ad and the change listener are released before the Realm closes, since
        // mGadgetResults belongs to that Realm.
        if(adView != null) adView.destroy();
        if (mGadgetResults != null) mGadgetResults.removeChangeListener(this);
        mRealm.close();
        super.onDestroy();
    }

//endregion

}
