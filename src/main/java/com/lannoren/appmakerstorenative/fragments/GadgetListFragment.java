/*
 * Shows the app's main screen: a RecyclerView of top-level, finished gadgets, with a header (logo,
 * photo, banner switcher, loading label) and a footer (Facebook like button, powered-by strip).
 * The theme picks both the layout and the adapter. onCreateView inflates the theme's layout, runs
 * one-time adjustments, then starts two async Realm queries whose change listeners refresh the
 * list and reapply app content; onDestroy removes those listeners. onResume starts the gadget
 * update service with a ResultReceiver, and an OK result with stamp or POI items leads to the
 * location permission request and then the geofence retain fragments. Logout clears tokens, cart
 * and stored user data, then either swaps in a login fragment or refreshes gadgets.
 */
package com.lannoren.appmakerstorenative.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.BaseGadgetActivity;
import com.lannoren.appmakerstorenative.GadgetTransactionImpl;
import com.lannoren.appmakerstorenative.GadgetUpdateService;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.SearchActivity;
import com.lannoren.appmakerstorenative.ShowUserActivity;
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterHongKong;
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterLondon;
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterMonteCarlo;
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterNewYork;
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterSydney;
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListBaseAdapter;
import com.lannoren.appmakerstorenative.adapters.gadget_list.OnGadgetItemClickListener;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAdmobItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.lannoren.appmakerstorenative.data.network.request.EndUserExistsRequest;
import com.lannoren.appmakerstorenative.data.realm.Banner;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmCart;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmIssuance;
import com.lannoren.appmakerstorenative.data.realm.RealmStampHistory;
import com.lannoren.appmakerstorenative.data.user_realm.BookingFields;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment;
import com.lannoren.appmakerstorenative.fragments.login.PhoneConfirmFragment;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiGeofencesRetainFragment;
import com.lannoren.appmakerstorenative.gadgets.stamp.StampGeofencesRetainFragment;
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation;
import com.lannoren.appmakerstorenative.managers.BannerSwitcher;
import com.lannoren.appmakerstorenative.managers.FacebookManager;
import com.lannoren.appmakerstorenative.managers.RealmContentManager;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier;
import com.lannoren.appmakerstorenative.utils.IntentUtils;
import com.lannoren.appmakerstorenative.utils.LocationSettingsApiResolver;
import com.lannoren.appmakerstorenative.utils.PermissionUtils;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.lannoren.appmakerstorenative.view.BookingPopupView;
import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

/**
 * Acts as the adapter's click listener, as the Realm listener for the gadget query (onChange), and
 * as the banner switcher's click target.
 */
public class GadgetListFragment extends BaseAppFragment implements OnGadgetItemClickListener, RealmChangeListener<RealmResults<RealmGadget>>, BannerSwitcher.BannerClickListener{
    public static final String TAG = "GadgetList";

    /**
     * The shared message is mSharingText + SHARE_ADDRESS + package name, so the trailing space
     * separates the text from the store address.
     */
    public static final String SHARE_TEXT = "Check out this cool app! ";
    public static final String SHARE_ADDRESS = "https://play.google.com/store/apps/details?id=";

    /**
     * Starts as SHARE_TEXT and is replaced by the app status sharing text plus a space once app
     * content arrives and that text is non-empty.
     */
    private String mSharingText;
    /**
     * Stays null until the Facebook SDK init callback runs with the fragment attached;
     * onActivityResult forwards to it only when set.
     */
    private CallbackManager mCallbackManager;
    private BookingPopupView bookingPopup;

    private GadgetTransactionImpl mGadgetTransactionImpl;

    /**
     * In theme3 the header is part of the root layout; otherwise it is inflated separately and
     * handed to the adapter as its header row.
     */
    private View headerView;
    private ImageView ivLogo, ivPhoto;

    private View footerView;

    private RecyclerView rvGadgets;

    /**
     * Lives inside the header and is visible whenever the gadget list is empty.
     */
    private View llLoading;
    /**
     * Null until the first setListData of a view builds it; loadGadgets resets it so a new view
     * gets a new adapter.
     */
    private GadgetListBaseAdapter mGadgetsAdapter;
    private BannerSwitcher mBannerSwitcher;
    private RealmResults<RealmAppContent> mAppContentResults;
    private MenuItem mProfileMenuItem;
    private RealmResults<RealmGadget> mGadgetResults;

    /**
     * Read in onCreateView and used again in setListData to pick layout manager and adapter, so
     * both agree for one view.
     */
    private String mMobileTheme;

    /**
     * One-shot flags per fragment instance: once set, the location settings resolver and the
     * permission request are not started again, however often checkPermissions runs.
     */
    private boolean mLocationRequested;
    private boolean mPermissionRequested;

    public static GadgetListFragment newInstance() {
        return new GadgetListFragment();
    }

    public GadgetListFragment() {
        mSharingText = SHARE_TEXT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared by gadget clicks, banner clicks and gadget ids passed in the activity intent.
        mGadgetTransactionImpl = new GadgetTransactionImpl(getActivity());
        setHasOptionsMenu(true);
        enableLegacyOverflowMenu();
    }

    /**
     * Below API 19, sets ViewConfiguration's private sHasPermanentMenuKey to false through
     * reflection so the action bar shows its overflow button even on devices with a menu key. Any
     * reflection error is swallowed and leaves behaviour as it was.
     */
    private void enableLegacyOverflowMenu(){
        if (Build.VERSION.SDK_INT < 19){
            try {
                ViewConfiguration config = ViewConfiguration.get(getActivity());
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null){
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex){ }
        }
    }

    @SuppressLint("CutPasteId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBarUtils.show(getActivity(), true);
        AppContentSettings appContentSettings = AppContentSettings.getInstance();
        mMobileTheme = appContentSettings.getMobileTheme();

        View root;
        // In theme3 the header and footer containers sit inside the root layout; other themes
        // inflate them separately for the adapter to place around the list.
        if (mMobileTheme.equals("theme3")){
            root = inflater.inflate(R.layout.fragment_gadget_list_new_york, container, false);
            root.findViewById(R.id.horizont_layout).setBackgroundColor(appContentSettings.getMainBackgroundColor());
            headerView = root.findViewById(R.id.headerContainer);
            footerView = root.findViewById(R.id.footerContainer);
        } else {
            root = inflater.inflate(R.layout.fragment_gadget_list, container, false);
            headerView = inflater.inflate(R.layout.fragment_gadget_list_header, container, false);
            footerView = inflater.inflate(R.layout.fragment_gadget_list_footer, container, false);
        }
        rvGadgets = (RecyclerView) root.findViewById(R.id.rvGadgets);

        ivLogo = (ImageView) headerView.findViewById(R.id.logo);
        ivPhoto = (ImageView) headerView.findViewById(R.id.photo);

        // Must run after headerView is assigned, because the loading label is looked up inside the
        // header.
        initLoadingDialog();

        ImageView ivBannerSwitcher = (ImageView) headerView.findViewById(R.id.free_banner);
        mBannerSwitcher = new BannerSwitcher(getActivity(), ivBannerSwitcher);
        mBannerSwitcher.setBannerClickListener(this);

        bookingPopup = (BookingPopupView) root.findViewById(R.id.bookingPopup);
        SlidingUpPanelLayout slideupPanel = (SlidingUpPanelLayout) root.findViewById(R.id.sliding_layout);
        // The popup is initialised here, before initBookingPopup configures it and the app content
        // listener sets its background.
        bookingPopup.init(slideupPanel, true);

        //adjust
        checkWhetherUserExists();
        // These write into footerView and the admob/Realm data, so they need the header and footer
        // resolved above.
        adjustPoweredByAms();
        adjustFacebookLike();
        adjustAdmob();

        // loadGadgets calls setListData synchronously, which needs rvGadgets, headerView,
        // footerView and llLoading already set.
        loadGadgets();
        initBookingPopup();
        // Runs last because its listener touches the logo, photo, banner switcher and booking
        // popup created above.
        initAppContentUpdates();

        return root;
    }

    private void initAppContentUpdates() {
        // Async query. The listener runs once the query completes and again on every change to app
        // content, reapplying logo, photo, banners and share text. A recreated view drops the
        // listener of the results it replaces.
        if (mAppContentResults != null) {
            mAppContentResults.removeAllChangeListeners();
        }
        mAppContentResults = getRealm().where(RealmAppContent.class).findAllAsync();
        mAppContentResults.addChangeListener((element) -> {
            AppContentSettings settings = AppContentSettings.getInstance();
            bookingPopup.setBackgroundColor(settings.getBackgroundColor());

            // The logo goes through LogoTransformation, the photo loads plain; a missing image
            // leaves its view as it was.
            glideLoad(settings.getLogo(), ivLogo, true);
            glideLoad(settings.getPhoto(), ivPhoto, false);

            mBannerSwitcher.initBanners(settings.getBanners());

            iniSharingText();
        });
    }

    private void initLoadingDialog() {
        AppContentSettings apSettings = AppContentSettings.getInstance();
        llLoading = headerView.findViewById(R.id.llLoading);
        AppThemeUtils.setMainRoundedDrawable(getActivity(), llLoading);
        TextView tvLoadingLabel = (TextView) headerView.findViewById(R.id.tvLoadingLabel);
        // Keeps the label readable against the main color: black text on a light main color, white
        // on a dark one.
        tvLoadingLabel.setTextColor(apSettings.isMainLight() ? Color.BLACK : Color.WHITE);
    }

    /**
     * Returns without touching ads when there is no admob item or either the app id or the main
     * unit id is empty. Otherwise it initialises MobileAds, starts loading an interstitial and
     * shows it as soon as it loads, so each view creation with valid settings requests one
     * interstitial.
     */
    private void adjustAdmob() {
        final RealmAdmobItem adMobItem = getRealm().where(RealmAdmobItem.class).findFirst();
        if (adMobItem == null || TextUtils.isEmpty(adMobItem.getMainAdUnitId()) || TextUtils.isEmpty(adMobItem.getAppId())) {
            return;
        }

        MobileAds.initialize(getActivity().getApplicationContext(), adMobItem.getAppId());
        String mainAdUnitId = adMobItem.getMainAdUnitId();

        final InterstitialAd interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(mainAdUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        // The interstitial is shown from onAdLoaded because it cannot be shown before its content
        // has loaded.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }

    private void adjustFacebookLike() {
        // The like button is set up only when a gadget with key "fblike" exists.
        if (getRealm().where(RealmGadget.class).equalTo("key", "fblike").count() == 0L){
            return;
        }

        AppCredentials credentials = AppCredentials.getInstance();
        if (credentials == null) {
            return;
        }
        String appId = credentials.getFacebookAppId();
        // Falls back to the domain Facebook app id when the app's own id is empty; with both empty
        // nothing is initialised.
        if (TextUtils.isEmpty(appId)) appId =  credentials.getDomainFbAppId();

        if (!TextUtils.isEmpty(appId)) {
            FacebookSdk.setApplicationId(appId);
            // The init callback can arrive after the fragment is detached; the isAdded check keeps
            // getResources and getString, which need an attached fragment, from running then.
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext(), () -> {
                if (isAdded()) {
                    mCallbackManager = CallbackManager.Factory.create();
                    footerView.findViewById(R.id.stubFbLike).setVisibility(View.VISIBLE);
                    LikeView likeView = (LikeView) footerView.findViewById(R.id.likeView);
                    // Binding the LikeView to this fragment routes its results to
                    // onActivityResult, which passes them on to mCallbackManager.
                    likeView.setFragment(this);

                    int padding = (int) getResources().getDimension(R.dimen.facebook_like_button_padding);
                    likeView.setPadding(padding, padding, padding, padding);
                    // The liked object is built from the api_key string resource.
                    likeView.setObjectIdAndType("https://apps.reseller.example/sites/app/" + getString(R.string.api_key),
                            LikeView.ObjectType.DEFAULT);
                }
            });
        }
    }

    private void adjustPoweredByAms(){
        // The strip appears only when app status exists and has the powered-by flag set.
        if (RealmAppStatus.getInstance() != null && RealmAppStatus.getInstance().isPoweredByAms()){
            TextView tvPoweredBy = (TextView) footerView.findViewById(R.id.tvPoweredBy);
            TextView tvPoweredByAms = (TextView) footerView.findViewById(R.id.tvPoweredByLannoren);
            ImageView ivPoweredByLogo = (ImageView) footerView.findViewById(R.id.ivPoweredByLogo);

            AppContentSettings settings = AppContentSettings.getInstance();
            // Text and shadow colors invert with the main color's brightness: light gets black
            // text with a white shadow, dark gets white text with a black shadow.
            if (settings.isMainLight()){
                tvPoweredBy.setTextColor(Color.BLACK);
                tvPoweredBy.setShadowLayer(2f, 1f, 1f, Color.WHITE);
                tvPoweredByAms.setTextColor(Color.BLACK);
                tvPoweredByAms.setShadowLayer(2f, 1f, 1f, Color.WHITE);
            } else {
                tvPoweredBy.setTextColor(Color.WHITE);
                tvPoweredBy.setShadowLayer(2f, 1f, 1f, Color.BLACK);
                tvPoweredByAms.setTextColor(Color.WHITE);
                tvPoweredByAms.setShadowLayer(2f, 1f, 1f, Color.BLACK);
            }

            Uri hostUri = Uri.parse("https://apps.reseller.example");
            if (!"https://apps.reseller.example".contains("platform.example")) {
                tvPoweredByAms.setText(" " + hostUri.getHost());
            }

            LinearLayout llContainerPoweredByAms = (LinearLayout) footerView.findViewById(R.id.llContainerPoweredByAms);
            llContainerPoweredByAms.setOnClickListener((view) -> IntentUtils.openLink(getActivity(), "https://apps.reseller.example"));

            String poweredByLogoUrl = RealmAppStatus.getInstance().getPoweredByUrl();
            // A non-empty logo URL replaces the text label with the loaded image.
            if (!TextUtils.isEmpty(poweredByLogoUrl)) {
                Glide.with(this).load(poweredByLogoUrl).into(ivPoweredByLogo);
                tvPoweredByAms.setVisibility(View.GONE);
                ivPoweredByLogo.setVisibility(View.VISIBLE);
            }

            llContainerPoweredByAms.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only when app status allows in-app search. Places a SearchView as the action bar's custom
     * view, with searchable info for SearchActivity so submitted queries go there. Called from
     * onCreateOptionsMenu, so each menu creation builds a new SearchView; logout turns off the
     * custom view display.
     */
    private void initSearchView() {
        if (RealmAppStatus.getInstance() == null || !RealmAppStatus.getInstance().isSearchInAppAvailable()) {
            return;
        }
        AppContentSettings apSettings = AppContentSettings.getInstance();
        SearchView searchView = new SearchView(getActivity());
        ActionBar supportActionBar = getSupportActivity().getSupportActionBar();
        supportActionBar.setCustomView(searchView);
        supportActionBar.setDisplayShowCustomEnabled(true);

        searchView.setGravity(Gravity.LEFT);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        ComponentName cn = new ComponentName(getActivity(), SearchActivity.class);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(cn);

        searchView.setSearchableInfo(searchableInfo);
        searchView.setVisibility(View.VISIBLE);

        // search_src_text and search_button are the SearchView's own text field and icon, restyled
        // here to match the theme.
        EditText underline = (EditText) searchView.findViewById(R.id.search_src_text);
        underline.setTextColor(Color.BLACK);
        underline.setHintTextColor(Color.GRAY);
        Drawable underlineDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.background_searchview);
        underline.setBackground(underlineDrawable);
        searchView.setBackgroundColor(Color.TRANSPARENT);

        ImageView ivSearchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        // Dark icon on a light main color, light icon on a dark one.
        int iconRes = apSettings.isMainLight() ? R.drawable.ic_search_dark : R.drawable.ic_search_light;
        ivSearchIcon.setImageResource(iconRes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: a gadget passed in the intent opens first, then the profile item is
        // refreshed, then the update service starts.
        checkIntentForMenuPress();
        checkUserMenuStatus();
        updateGadgets();
    }

    /**
     * A new receiver per call; Handler() binds to the calling thread's looper, the main thread
     * from onResume or logout, so results arrive there.
     */
    private void updateGadgets() {
        UpdateServiceResultReceiver resultReceiver = new UpdateServiceResultReceiver(new Handler());
        GadgetUpdateService.Companion.start(getActivity(), resultReceiver);
    }

    private void loadGadgets(){
        // Only top-level, finished gadgets, ordered by position. A recreated view gets its own
        // adapter and drops the listener of the results it replaces.
        if (mGadgetResults != null) {
            // Null on the first view; later views detach the old results before replacing them.
            mGadgetResults.removeChangeListener(this);
        }
        // Clearing the adapter makes setListData build a fresh one for the new RecyclerView.
        mGadgetsAdapter = null;
        mGadgetResults = getRealm().where(RealmGadget.class)
                .equalTo("isSub", false)
                .equalTo("isFinished", true)
                .findAllSortedAsync("position");
        // Async results are empty until the query finishes, so this first call shows the loading
        // label and builds the adapter on an empty live list; onChange later notifies it.
        setListData(mGadgetResults);
        mGadgetResults.addChangeListener(this);
    }

    private void initBookingPopup() {
        // Picks one GadgetSettings flagged bannerIsOnMain at random each view creation, e.g. with
        // 3 matches nextInt(3) yields index 0, 1 or 2. With none, the popup stays unconfigured.
        List<GadgetSettings> gadgets = getRealm().where(GadgetSettings.class).equalTo("bannerIsOnMain", true).findAll();
        if (!gadgets.isEmpty()) {
            Random rand = new Random();
            int index = rand.nextInt(gadgets.size());
            GadgetSettings gadget = gadgets.get(index);
            bookingPopup.setFromSettings(gadget);
        }
    }

    @Override
    public void onChange(RealmResults<RealmGadget> gadgets) {
        setListData(gadgets);
    }

    /**
     * The adapter is built once per view. Later calls only notify it and never call setData again,
     * so it keeps the list from the first call. That is mGadgetResults, the same live results
     * onChange receives.
     */
    private void setListData(List<RealmGadget> gadgets) {
        // Visible both before the async query returns and when no gadget qualifies.
        llLoading.setVisibility(gadgets.isEmpty() ? View.VISIBLE : View.GONE);

        if (mGadgetsAdapter != null){
            mGadgetsAdapter.notifyDataSetChanged();
            return;
        }

        rvGadgets.setItemAnimator(new DefaultItemAnimator());
        rvGadgets.setNestedScrollingEnabled(false);

        // Each theme id gets its own adapter and layout; an unknown theme falls to the London
        // adapter with a vertical list.
        switch (mMobileTheme){
            case "theme1":
                rvGadgets.setLayoutManager(new LinearLayoutManager(getActivity()));
                mGadgetsAdapter = new GadgetListAdapterSydney(getActivity());
                break;

            case "theme3":
                rvGadgets.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                mGadgetsAdapter = new GadgetListAdapterNewYork(getActivity());
                break;

            case "hong_kong":
                rvGadgets.setLayoutManager(new LinearLayoutManager(getActivity()));
                mGadgetsAdapter = new GadgetListAdapterHongKong(getActivity());
                break;
            case "theme2":
                mGadgetsAdapter = new GadgetListAdapterMonteCarlo(getActivity());
                // Two-column grid. The span lookup asks the adapter for its count, e.g. with 5
                // items positions 0 and 4 take both columns and 1 to 3 take one each.
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int layoutsCount = mGadgetsAdapter.getItemCount();
                        // first and last items span the full width
                        return (position == 0 || position == layoutsCount - 1) ? 2 : 1;
                    }
                });
                rvGadgets.setLayoutManager(layoutManager);
                break;
            default:
                rvGadgets.setLayoutManager(new LinearLayoutManager(getActivity()));
                mGadgetsAdapter = new GadgetListAdapterLondon(getActivity());
                break;
        }

        mGadgetsAdapter.setOnGadgetItemClickListener(this);
        // Theme3's header and footer are already inside the root layout, so the adapter gets
        // neither.
        if (!mMobileTheme.equals("theme3")){
            mGadgetsAdapter.setHeaderView(headerView);
            mGadgetsAdapter.setFooterView(footerView);
        }
        rvGadgets.setAdapter(mGadgetsAdapter);
        // Data goes in last, after the layout manager and adapter are attached to the
        // RecyclerView.
        mGadgetsAdapter.setData(gadgets);
    }



    /**
     * Keeps the previous text when app status is missing or its sharing text is empty.
     */
    private void iniSharingText() {
        RealmAppStatus status = RealmAppStatus.getInstance();
        if (status != null) {
            String sharingText = status.getSharingText();
            if (!TextUtils.isEmpty(sharingText)) {
                this.mSharingText = sharingText + " ";
            }
        }
    }

    /**
     * Returns false and leaves the view untouched when the photo or its original URL is null;
     * otherwise makes the view visible and loads the original URL. The transformed path decodes as
     * a bitmap so LogoTransformation can be applied.
     */
    private boolean glideLoad(Photo photo, ImageView imageView, boolean transformation){
        if (photo == null || photo.getOriginal() == null) return false;

        imageView.setVisibility(View.VISIBLE);
        String imageUrl = photo.getOriginal();
        if (transformation){
            Glide.with(getActivity())
                    .load(imageUrl)
                    .asBitmap()
                    .transform(new LogoTransformation(getActivity()))
                    .into(imageView);
        } else {
            Glide.with(getActivity())
                    .load(imageUrl)
                    .into(imageView);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gadget_list, menu);
        // Held so checkUserMenuStatus and logout can show or hide it; stays null until the menu is
        // created, and setUserMenuEnabled skips it until then.
        mProfileMenuItem = menu.findItem(R.id.menu_item_profile);
        checkUserMenuStatus();
        initSearchView();
    }

    /**
     * Only shows the item for an authorized user; hiding it happens in logout.
     */
    private void checkUserMenuStatus() {
        if (UserToken.isAuthorized()) {
            setUserMenuEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Without a stored token the profile item starts the login flow; with one it opens the
        // profile.
        if (id == R.id.menu_item_profile) {
            if (UserToken.getStaticToken() == null) {
                ShowUserActivity.startWithLogin(this);
            } else {
                ShowUserActivity.startShowProfile(this);
            }
        } else if (id == R.id.menu_item_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // e.g. "Check out this cool app! " + store address + "com.example.app" gives one line
            // the chooser passes to the target app.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, mSharingText + SHARE_ADDRESS + getActivity().getPackageName());
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title)));
        }

        // Returns true for every item, so all selections are consumed here, including ones this
        // method does not handle.
        return true;
    }

    /**
     * Asks the server whether the authorized end user still exists: null sends the user to phone
     * confirmation, false logs out, true does nothing, and a failed request is ignored.
     */
    private void checkWhetherUserExists() {
        if (UserToken.isAuthorized()) {
            getSpiceManager().execute(new EndUserExistsRequest(getActivity()), new RequestListener<Boolean>() {
                @Override
                public void onRequestFailure(SpiceException e) {

                }

                @Override
                public void onRequestSuccess(Boolean isExists) {
                    if (isExists == null) {
                        PhoneConfirmFragment.startInActivityForResult(GadgetListFragment.this);

                    } else if (!isExists) {
                        logout();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Logs out when phone confirmation is cancelled or the profile screen returns result code
        // 11.
        if ((requestCode == PhoneConfirmFragment.REQUEST_CODE && resultCode == Activity.RESULT_CANCELED)
                || (requestCode == ShowUserActivity.REQUEST_CODE_PROFILE && resultCode == 11)) {
            logout();
        }

        // Forwarded after the logout check so Facebook results still reach the SDK.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-runs the check whatever was granted; mPermissionRequested is already true, so a
        // denial does not prompt again, while a grant goes on to geofence setup.
        checkPermissions();
    }

    /**
     * Clears in-memory tokens, cart and Facebook login first, then stored app and user data, and
     * only then decides where to navigate.
     */
    private void logout() {
        ActionBar supportActionBar = getSupportActivity().getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowCustomEnabled(false);
        }

        UserToken.setStaticToken(null);
        SessionToken.clearStaticToken();
        RealmCart.clear();
        FacebookManager.logout(getActivity().getApplicationContext());

        // In the app realm, issuances and stamp history are always deleted; gadgets are also
        // deleted unless CustomAppVerifier reports isWeGou.
        getRealm().executeTransaction((realm) -> {
            realm.delete(RealmIssuance.class);
            realm.delete(RealmStampHistory.class);

            if (!CustomAppVerifier.Companion.isWeGou()) {
                RealmContentManager.getInstance().deleteAllGadgets(realm);
            }
        });

        // The user realm is opened separately here and closed right after its transaction.
        Realm realm = RealmUtils.getUserRealm();
        realm.executeTransaction((innerRealm) -> {
            innerRealm.delete(UserToken.class);
            innerRealm.delete(BookingFields.class);

            RealmUser user = innerRealm.where(RealmUser.class).findFirst();
            if (user != null){
                user.deleteCascade();
            }
        });
        realm.close();

        RealmUser.clear();

        RealmAppStatus appStatus = RealmAppStatus.getInstance();
        // With protection on, the update service stops and a LoginFragment replaces the container,
        // given this class name; otherwise gadgets refresh and the profile item is hidden.
        if (appStatus != null && appStatus.isProtection()) {
            GadgetUpdateService.Companion.stop(getActivity());

            LoginFragment fragment = LoginFragment.newInstance(GadgetListFragment.class.getCanonicalName(), null);
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        } else {
            updateGadgets();
            setUserMenuEnabled(false);
        }
    }

    private void setUserMenuEnabled(boolean enabled) {
        if (mProfileMenuItem != null) {
            mProfileMenuItem.setVisible(enabled);
        }
    }

    @Override
    public void onGadgetClicked(RealmGadget gadget) {
        // A null gadget is ignored.
        if (gadget != null) {
            String gadgetKey = gadget.getKey();
            mGadgetTransactionImpl.onNewGadgetSelected(gadgetKey, gadget.getId());
        }
    }

    @Override
    public void onBannerClick(Banner banner) {
        // A banner with no type or type "url" opens its URL, or does nothing when the URL is
        // empty.
        if (banner.getType() == null || "url".equals(banner.getType())){
            String url = banner.getUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            IntentUtils.openLink(getActivity(), url);
            return;
        }

        // Other banners need a positive gadget id and a key. A positive item id opens that item,
        // detailed only for type "item"; otherwise the gadget itself opens.
        if (banner.getGadgetId() > 0 && !TextUtils.isEmpty(banner.getGadgetKey())) {
            if (banner.getItemId() > 0) {
                boolean showDetailed = "item".equals(banner.getType());
                mGadgetTransactionImpl.openGadget(banner.getGadgetKey(), banner.getGadgetId(), banner.getItemId(), showDetailed);
            } else {
                mGadgetTransactionImpl.onNewGadgetSelected(banner.getGadgetKey(), banner.getGadgetId());
            }
        }
    }

    /**
     * Opens a gadget whose id and key arrive in the activity intent. getLong yields 0 for a
     * missing id, so both must be present. The extras are removed before opening so a later
     * onResume does not open it again.
     */
    private void checkIntentForMenuPress() {
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                long gadgetId = extras.getLong(BaseGadgetActivity.GADGET_ID_EXTRA);
                String gadgetKey = extras.getString(BaseGadgetActivity.GADGET_KEY_EXTRA);
                if (gadgetId > 0 && gadgetKey != null) {
                    intent.removeExtra(BaseGadgetActivity.GADGET_KEY_EXTRA);
                    intent.removeExtra(BaseGadgetActivity.GADGET_ID_EXTRA);
                    mGadgetTransactionImpl.onNewGadgetSelected(gadgetKey, gadgetId);
                }
            }
        }
    }

    /**
     * Runs after a successful update; location permission is only needed when stamp or POI items
     * exist.
     */
    private void processUpdateResults() {
        long geofencesStamp = getRealm().where(RealmStampItem.class).count();
        boolean hasStampItems = geofencesStamp > 0;

        long geofencesPoi = getRealm().where(RealmPoiItem.class).count();
        boolean hasPoiItems = geofencesPoi > 0;
        if (hasStampItems || hasPoiItems) {
            checkPermissions();
        }
    }

    /**
     * Both fine and coarse location are required; the request (code 0) is made once per instance,
     * and its result comes back through onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) &&
                PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            initGeofenceComponents();
        } else {
            if (!mPermissionRequested) {
                mPermissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }
    }

    /**
     * Tags keep repeated calls from adding a second retain fragment of each kind;
     * commitAllowingStateLoss lets this run from a permission or service result after state may
     * have been saved. The location settings resolver starts once per instance.
     */
    private void initGeofenceComponents() {
        final String geofenceTag = "PoiGeofencesFragment";
        if (getFragmentManager().findFragmentByTag(geofenceTag) == null) {
            getFragmentManager().beginTransaction().add(new PoiGeofencesRetainFragment(), geofenceTag).commitAllowingStateLoss();
        }

        final String geofenceStampTag = "StampGeofencesFragment";
        if (getFragmentManager().findFragmentByTag(geofenceStampTag) == null) {
            getFragmentManager().beginTransaction().add(new StampGeofencesRetainFragment(), geofenceStampTag).commitAllowingStateLoss();
        }

        if (!mLocationRequested) {
            mLocationRequested = true;
            LocationSettingsApiResolver resolver = new LocationSettingsApiResolver(getActivity());
            resolver.connectAndResolve(null);
        }
    }

    /**
     * Listeners are attached in onCreateView but removed only here, as is the banner switcher.
     */
    @Override
    public void onDestroy() {
        if (mAppContentResults != null) {
            mAppContentResults.removeAllChangeListeners();
        }
        if (mGadgetResults != null) {
            mGadgetResults.removeChangeListener(this);
        }
        mBannerSwitcher.destroy();
        super.onDestroy();
    }

    /**
     * Receives the update service's result on the handler's thread and checks geofence needs on
     * RESULT_OK.
     */
    private class UpdateServiceResultReceiver extends ResultReceiver {

        UpdateServiceResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            boolean isOkResult = resultCode == Activity.RESULT_OK;
            // The result can arrive after the fragment is detached; isAdded skips
            // processUpdateResults then, since it uses getActivity and the fragment manager.
            if (isOkResult && isAdded()) {
                processUpdateResults();
            }
        }
    }
}
