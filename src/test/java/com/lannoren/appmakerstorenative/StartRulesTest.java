/*
 * Checks the app's start-up rules with Robolectric against the stub server that AppHost.start
 * returns. The sync helper runs GadgetUpdateService once and returns the call log StartRoutes
 * keeps for the server's store, so each sync test compares the calls made and then the rows Realm
 * holds. The banner test calls GadgetListFragment.onBannerClick on a set-up MainActivity and reads
 * the intents that the shadow application records. The theme test stores a mobile theme, drains
 * the main looper and rebuilds MainActivity to read its adapter and layout. setUp opens one
 * default Realm per test and tearDown closes it.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.gson.JsonParser;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lannoren.appmakerstorenative.dagger.ApiModule;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAdmobItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.lannoren.appmakerstorenative.data.realm.Banner;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiDetailFragment;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiMainFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayActivity;
import com.lannoren.appmakerstorenative.managers.RealmContentManager;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;
import stubserver.StartRoutes;
import stubserver.StubServer;

/**
 * The rules the start jobs rest on: how a sync picks what to fetch, where banners and gadget
 * keys lead, which home layout a theme gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * Set from AppHost.start before each test; tests change its store() between syncs to change
     * what the next sync receives.
     */
    private StubServer mServer;
    /**
     * Default Realm that the assertions query; it is opened in setUp and closed in tearDown, so a
     * test must not close it itself.
     */
    private Realm mRealm;

    @Before
    public void setUp() {
        mServer = AppHost.start();
        mRealm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        mRealm.close();
    }

    /** One run of the update service as the home screen starts it; returns the calls it made. */
    private List<String> sync() {
        // This is the store's own list, so it is cleared first and the returned list then holds
        // only this run's calls; the next sync clears the same list.
        List<String> log = StartRoutes.syncLog(mServer.store());
        log.clear();
        // A one-element array, because the anonymous receiver may only capture effectively final
        // locals but must still set the flag.
        boolean[] done = {false};
        // The result comes through a Handler on the main looper, so done[0] is set on that thread.
        GadgetUpdateService.Companion.start(RuntimeEnvironment.getApplication(), new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                done[0] = true;
            }
        });
        // Any result code counts as done; the test fails only if no result arrives.
        assertTrue(AppHost.waitFor(() -> done[0]));
        return log;
    }

    @Test
    public void tenOrFewerUpdatesFetchGadgetsOneByOneAndOnlyWhatChanged() {
        // The server has nine gadgets, which is at most ten, so each is fetched by its own call;
        // compare the twelve-gadget test below, which uses a single content call.
        assertEquals(Arrays.asList("status", "gadget 1", "gadget 2", "gadget 3", "gadget 4", "gadget 5",
                "gadget 6", "gadget 7", "gadget 8", "gadget 9", "promo 3"), sync());
        assertEquals(9, mRealm.where(RealmGadget.class).count());
        // The status carries the look of the app, with the AdMob ids (left empty).
        assertEquals("theme1", AppContentSettings.getInstance().getMobileTheme());
        assertEquals("", mRealm.where(RealmAdmobItem.class).findFirst().getAppId());

        // With nothing changed, a second sync asks only for status, with no gadget or promo call.
        assertEquals(Arrays.asList("status"), sync());

        // Gadget 8 is changed and gadget 9 dropped on the server; the next sync fetches only
        // gadget 8, and gadget 9 leaves the local Realm without a call of its own.
        mServer.store().gadget(8).addProperty("title", "Scan me");
        mServer.store().gadgets().remove(mServer.store().gadget(9));
        assertEquals(Arrays.asList("status", "gadget 8"), sync());
        assertEquals("Scan me", mRealm.where(RealmGadget.class).equalTo("id", 8L).findFirst().getTitle());
        assertNull(mRealm.where(RealmGadget.class).equalTo("id", 9L).findFirst());
    }

    /** Two starts that reach one running service: each caller hears the end of the update. */
    @Test
    public void eachStartOfOneRunningServiceGetsItsResult() {
        // Atomic because a ResultReceiver with a null Handler runs onReceiveResult on whatever
        // thread sends the result.
        AtomicInteger results = new AtomicInteger();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.incrementAndGet();
            }
        };
        // Robolectric only records both starts; the service does not run until the controller
        // below is built from the recorded intents.
        GadgetUpdateService.Companion.start(RuntimeEnvironment.getApplication(), receiver);
        GadgetUpdateService.Companion.start(RuntimeEnvironment.getApplication(), receiver);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Built from the first recorded intent and given start id 1; the second intent then
        // reaches the same instance with start id 2, as a second start reaches a running service.
        ServiceController<GadgetUpdateService> service = Robolectric.buildService(GadgetUpdateService.class,
                app.getNextStartedService()).create().startCommand(0, 1);
        service.withIntent(app.getNextStartedService()).startCommand(0, 2);
        // Waiting for a count of two shows that the second start is answered as well, not just the
        // first.
        assertTrue(AppHost.waitFor(() -> results.get() == 2));
        // Destroyed here because the test built the service by hand.
        service.destroy();
    }

    @Test
    public void moreThanTenUpdatesLoadTheWholeContentWithItems() {
        // Adds gadgets 101 to 103 to the nine, giving twelve, more than ten, so the sync switches
        // to one content call.
        for (int id = 101; id <= 103; id++) {
            // String concatenation appends a 1 to the gadget id, so gadget 103's item and item row
            // get the id 1031 (checked below).
            mServer.store().gadgets().add(new JsonParser().parse("{\"id\": " + id + ", \"key\": \"stamp\", \"title\": \"Stamps\","
                    + " \"isSub\": true, \"isFinished\": true, \"settings\": {\"bannerIsOnMain\": true},"
                    + " \"items\": [{\"id\": " + id + "1, \"latitude\": 48.85, \"longitude\": 2.35}],"
                    + " \"gadgetItems\": [{\"id\": " + id + "1, \"type\": \"item\", \"subGadgetIds\": [1]}]}"));
        }
        assertEquals(Arrays.asList("status", "content", "promo 3"), sync());
        assertEquals(12, mRealm.where(RealmGadget.class).count());
        // Items and item rows are stored apart, tied to their gadget.
        assertEquals(1, mRealm.where(RealmStampItem.class).equalTo("gadgetId", 102L).count());
        RealmGadgetItem row = mRealm.where(RealmGadgetItem.class).equalTo("gadgetId", 103L).findFirst();
        assertEquals(1031, row.getId());
        assertEquals(1, row.getSubGadgetIds().get(0).getValue());
        // Each gadget's settings are stored as a row tagged with its gadget id, with
        // bannerIsOnMain kept true.
        assertEquals(1, mRealm.where(GadgetSettings.class).equalTo("gadgetId", 102L).equalTo("bannerIsOnMain", true).count());
    }

    /** Each banner kind opens its target; a banner without target and an unknown key open nothing. */
    @Test
    public void bannersAndGadgetKeysOpenTheirScreens() {
        // setup() brings the activity to resumed, so the fragment in R.id.container is attached
        // before its click handler is called.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GadgetListFragment list = (GadgetListFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // A banner with a url and no type still opens that url as an ACTION_VIEW intent.
        list.onBannerClick(banner("{\"url\": \"https://apps.example/news\"}"));
        Intent link = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://apps.example/news", link.getDataString());
        // Neither an empty url nor a gadget banner without a gadgetId starts anything; the null
        // check below covers both.
        list.onBannerClick(banner("{\"type\": \"url\", \"url\": \"\"}"));
        list.onBannerClick(banner("{\"type\": \"gadget\", \"gadgetKey\": \"poi\"}"));
        assertNull(app.getNextStartedActivity());

        list.onBannerClick(banner("{\"type\": \"gadget\", \"gadgetId\": 2, \"gadgetKey\": \"take_away\"}"));
        assertEquals(TakeAwayActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // A category opens the gadget at that item; an item opens the gadget's child screen.
        list.onBannerClick(banner("{\"type\": \"category\", \"gadgetId\": 7, \"gadgetKey\": \"poi\", \"itemId\": 701}"));
        Intent category = app.getNextStartedActivity();
        assertEquals(PoiMainFragment.class.getName(), category.getStringExtra(BaseGadgetActivity.FRAGMENT_NAME));
        assertEquals(701, GadgetParamBundle.getParentId(category.getBundleExtra(BaseGadgetActivity.BUNDLE)));
        list.onBannerClick(banner("{\"type\": \"item\", \"gadgetId\": 7, \"gadgetKey\": \"poi\", \"itemId\": 701}"));
        Intent item = app.getNextStartedActivity();
        assertEquals(GadgetActivityNoActionBar.class.getName(), item.getComponent().getClassName());
        assertEquals(PoiDetailFragment.class.getName(), item.getStringExtra(BaseGadgetActivity.FRAGMENT_NAME));

        // An unknown gadget key starts nothing and shows a toast instead.
        list.onBannerClick(banner("{\"type\": \"gadget\", \"gadgetId\": 5, \"gadgetKey\": \"no_such_gadget\"}"));
        assertNull(app.getNextStartedActivity());
        assertEquals("This gadget is not implemented yet", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Parses with the app's own Gson, so the banner fields map as they do for the app's API.
     */
    private static Banner banner(String json) {
        return ApiModule.createGson().fromJson(json, Banner.class);
    }

    /** The home screen's layout and adapter follow the stored mobile theme. */
    @Test
    public void themeChoosesTheHomeLayout() {
        // Pairs of stored theme and expected adapter class; an unlisted value, here "other", gets
        // the London adapter.
        String[][] themes = {{"theme1", "GadgetListAdapterSydney"}, {"theme2", "GadgetListAdapterMonteCarlo"},
                {"theme3", "GadgetListAdapterNewYork"}, {"hong_kong", "GadgetListAdapterHongKong"}, {"other", "GadgetListAdapterLondon"}};
        for (String[] theme : themes) {
            // Stores app content with only the theme set; the idle lets the main-looper work from
            // this update finish before the new activity reads it.
            RealmContentManager.getInstance().updateAppContent(mRealm, ApiModule.createGson().fromJson(
                    "{\"mobileTheme\": \"" + theme[0] + "\"}", RealmAppContent.class));
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = (RecyclerView) home.findViewById(R.id.rvGadgets);
            // Each assert takes the theme as its message, so a failure names the theme.
            assertEquals(theme[0], theme[1], list.getAdapter().getClass().getSimpleName());
            // Only theme3 has the horizont_layout view, and only theme2 lays the list out with a
            // GridLayoutManager.
            assertEquals(theme[0], theme[0].equals("theme3"), home.findViewById(R.id.horizont_layout) != null);
            assertEquals(theme[0], theme[0].equals("theme2"), list.getLayoutManager() instanceof GridLayoutManager);
        }
    }
}
