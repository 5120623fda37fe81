/*
 * Drives the app from MainActivity against the stub server. Each test may first edit the stub
 * store's JSON, then launches and checks what the screens show and which intents they start. setUp
 * resets the backend and realms through AppHost. home() launches twice so the second start sees
 * what the first one synced. rows binds every adapter position into its own holder, so titles can
 * be read without scrolling. tearDown idles briefly so this test's pending work settles before the
 * next reset.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterSydney;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingFormEditorFragment;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiGeofencesRetainFragment;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiMainFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StartRoutes;
import stubserver.StubServer;

/**
 * What the app does from its start (MainActivity as the launcher opens it) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The toast text for a gadget with no screen, checked when the Radio row is tapped.
     */
    private static final String NOT_IMPLEMENTED = "This gadget is not implemented yet";

    private StubServer mServer;
    private ShadowApplication mApp;
    /**
     * Set by home(); a test that relaunches the app first takes this controller through pause,
     * stop and destroy.
     */
    private ActivityController<MainActivity> mHome;

    @Before
    public void setUp() {
        mServer = AppHost.start();
        mApp = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The condition never holds, so this idles the main looper and runs started services for
        // the full 200 ms before the test ends.
        AppHost.waitFor(() -> false, 200);
    }

    /** The home screen as a returning user sees it: the app was opened (and synced) before. */
    private MainActivity home() {
        // The first launch syncs and is torn down; clearing started activities drops whatever it
        // started, so getNextStartedActivity later sees only what the tests' taps start.
        Launcher.launch().pause().stop().destroy();
        mApp.clearNextStartedActivities();
        mHome = Launcher.launch();
        return mHome.get();
    }

    /** The gadget rows of a list (home list, sliding menu, search results) by title, bound as the list binds them. */
    static Map<String, View> rows(RecyclerView list) {
        // LinkedHashMap keeps adapter order, so keySet lists titles as the list shows them; if two
        // rows share a title, the later row's view replaces the earlier one.
        Map<String, View> rows = new LinkedHashMap<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder;
            try {
                // A view type whose holder throws IllegalStateException when created here is
                // skipped, so only rows that can be built are counted.
                holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            } catch (IllegalStateException headerOrFooterOnShow) {
                continue;
            }
            // Binding each position by hand covers rows beyond the screen's height, which the list
            // would not lay out itself.
            adapter.bindViewHolder(holder, i);
            View view = holder.itemView;
            // A row is either a TextView itself or a layout holding R.id.title; rows with neither
            // are left out of the map.
            TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.title);
            if (text != null) rows.put(text.getText().toString(), view);
        }
        return rows;
    }

    /**
     * Returns null when no row has that title, so a later performClick on it would throw.
     */
    static View row(RecyclerView list, String title) {
        return rows(list).get(title);
    }

    private static Fragment homeFragment(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startSyncsAndListsTopLevelFinishedGadgetsByPosition() {
        // The expected titles below leave out gadgets 8 (not finished) and 9 (a sub-gadget), and
        // place gadget 1 by its new position 10.
        mServer.store().gadget(8).addProperty("isFinished", false);
        mServer.store().gadget(9).addProperty("isSub", true);
        mServer.store().gadget(1).addProperty("position", 10);
        MainActivity home = Launcher.launch().get();

        // syncLog lists the stub routes the sync called; gadget 9 is among them, so a gadget kept
        // off the home list is still fetched.
        assertTrue(StartRoutes.syncLog(mServer.store()).containsAll(Arrays.asList("status", "gadget 9", "promo 3")));
        assertEquals(Arrays.asList("Take-away", "Promotions", "Booking", "Contact form", "Goods", "Points of interest", "Information"),
                new ArrayList<>(rows((RecyclerView) home.findViewById(R.id.rvGadgets)).keySet()));
        // No gadget was flagged for the booking popup when the home screen opened: no popup.
        assertFalse(home.findViewById(R.id.bookingPopup).getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void homeTakesTheThemeOfTheSyncedContent() {
        // Only the second launch inside home() builds the list from synced content, whose theme
        // selects GadgetListAdapterSydney.
        RecyclerView list = (RecyclerView) home().findViewById(R.id.rvGadgets);
        assertTrue(list.getAdapter() instanceof GadgetListAdapterSydney);
    }

    @Test
    public void gadgetsOpenFromTheListAndTheSlidingMenuWithHomeBackAndUp() {
        MainActivity home = home();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvGadgets);
        // Take-away starts its own activity; Radio has no screen and only shows a toast; Points of
        // interest starts GadgetActivity with the fragment class named in an extra.
        row(list, "Take-away").performClick();
        assertEquals(TakeAwayActivity.class.getName(), mApp.getNextStartedActivity().getComponent().getClassName());
        row(list, "Radio").performClick();
        assertEquals(NOT_IMPLEMENTED, ShadowToast.getTextOfLatestToast());
        row(list, "Points of interest").performClick();
        Intent poi = mApp.getNextStartedActivity();
        assertEquals(GadgetActivity.class.getName(), poi.getComponent().getClassName());
        assertEquals(PoiMainFragment.class.getName(), poi.getStringExtra(BaseGadgetActivity.FRAGMENT_NAME));

        // Building GadgetActivity from the intent the tap started runs the POI screen as the
        // system would have.
        GadgetActivity screen = Robolectric.buildActivity(GadgetActivity.class, poi).setup().get();
        assertEquals("Points of interest", screen.getTitle());
        RecyclerView menu = (RecyclerView) screen.findViewById(R.id.rvMenuItems);
        // The sliding menu lists every home row plus one Home entry.
        assertEquals(rows(list).size() + 1, menu.getAdapter().getItemCount());
        row(menu, "Home").performClick();
        Intent toHome = mApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        // The flags are exactly FLAG_ACTIVITY_CLEAR_TOP and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toHome.getFlags());
        row(menu, "Take-away").performClick();
        // The home screen opens the gadget the menu asked for.
        Robolectric.buildActivity(MainActivity.class, mApp.getNextStartedActivity()).setup();
        // MainActivity, started with the menu's intent, forwards to TakeAwayActivity on its own.
        assertEquals(TakeAwayActivity.class.getName(), mApp.getNextStartedActivity().getComponent().getClassName());

        // Up from a gadget opened on the home screen goes to its parent, the home screen; back leaves.
        assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
        // Back on a gadget screen opened from the home screen finishes it.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void headerAndFooterShowLogoPhotoBannersPoweredByAndTheBookingPopup() {
        MainActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.logo).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.photo).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.free_banner).getVisibility());
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvGadgets);
        // The footer's views exist only after the list has laid out its last position, so the test
        // scrolls there and waits until they can be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.waitFor(() -> home.findViewById(R.id.llContainerPoweredByAms) != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.llContainerPoweredByAms).getVisibility());
        // The powered-by text starts with a space, followed by the reseller domain from the stub
        // data.
        assertEquals(" apps.reseller.example", ((TextView) home.findViewById(R.id.tvPoweredByLannoren)).getText().toString());
        ViewGroup popup = (ViewGroup) home.findViewById(R.id.bookingPopup);
        assertEquals("Booking", ((TextView) popup.getChildAt(0)).getText().toString());
        // The popup's button opens the booking form at the next 30-minute slot, reporting to the home screen.
        Fragment homeList = homeFragment(home);
        // Child 0 of the popup is its title, child 1 its button.
        popup.getChildAt(1).performClick();
        // The fragment swap does not happen within the click, so waitFor idles until the container
        // holds a different fragment.
        AppHost.waitFor(() -> homeFragment(home) != homeList);
        Fragment form = homeFragment(home);
        assertTrue(form instanceof BookingFormEditorFragment);
        // The form's target fragment is the home list, which is where its result goes back.
        assertEquals(homeList, form.getTargetFragment());
        // Only a multiple of 30 passes: 630 minutes passes, 645 fails.
        assertEquals(0, form.getArguments().getInt(BookingFormEditorFragment.ARG_MINUTES) % 30);

        // Back shows the home list whole again, and leaving the app for a new start and sync does not crash.
        List<String> titles = new ArrayList<>(rows(list).keySet());
        // Back pops the form, and the same list fragment must show the same titles in the same
        // order.
        home.onBackPressed();
        AppHost.waitFor(() -> homeFragment(home) == homeList);
        RecyclerView shown = (RecyclerView) home.findViewById(R.id.rvGadgets);
        assertTrue(shown.isShown());
        assertEquals(titles, new ArrayList<>(rows(shown).keySet()));
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
        // So does back from a screen that replaced the home list (its view is made anew).
        home.onGadgetChildSelected(Fragment.class, null, true);
        AppHost.waitFor(() -> homeFragment(home) != homeList);
        home.onBackPressed();
        AppHost.waitFor(() -> homeFragment(home) == homeList);
        assertEquals(titles, new ArrayList<>(rows((RecyclerView) home.findViewById(R.id.rvGadgets)).keySet()));
        // The home activity is destroyed and the app is launched and synced again; the test passes
        // if that finishes without an exception.
        mHome.pause().stop().destroy();
        Launcher.launch();
    }

    @Test
    public void shareSendsTheSharingTextAndStoreLink() {
        MainActivity home = home();
        // clickMenuItem runs the activity's options-item handling as a tap on the share item
        // would.
        shadowOf(home).clickMenuItem(R.id.menu_item_share);
        Intent chooser = mApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String sharingText = mServer.store().app.getAsJsonObject("appStatus").get("sharingText").getAsString();
        // The shared text is the stub's sharingText, a space, then the store link ending in the
        // app's package name.
        assertEquals(sharingText + " https://play.google.com/store/apps/details?id=" + home.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchListsGadgetsWhoseTitleHoldsTheQuery() {
        MainActivity home = home();
        assertTrue(home.getSupportActionBar().getCustomView() instanceof SearchView);

        // The search reaches SearchActivity directly as an ACTION_SEARCH intent; the lower-case
        // query "points" still matches "Points of interest".
        Intent query = new Intent(home, SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "points");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
        RecyclerView results = (RecyclerView) search.findViewById(R.id.rvMenuItems);
        // Home comes first, followed by the one matching title.
        assertEquals(Arrays.asList("Home", "Points of interest"), new ArrayList<>(rows(results).keySet()));
        row(results, "Points of interest").performClick();
        assertEquals(PoiMainFragment.class.getName(), mApp.getNextStartedActivity().getStringExtra(BaseGadgetActivity.FRAGMENT_NAME));
    }

    @Test
    public void gadgetScreensShowTheirSubGadgets() {
        // Goods with one item opens that item at once, under the item's own sub-gadgets.
        JsonObject goods = mServer.store().gadget(6);
        // With its second item removed, goods has one item; that item's own subGadgetIds [8]
        // decide the strip on the item screen, not the goods' [2, 8].
        goods.getAsJsonArray("items").remove(1);
        goods.add("subGadgetIds", new JsonParser().parse("[2, 8]"));
        goods.add("gadgetItems", new JsonParser().parse("[{\"id\": 601, \"type\": \"item\", \"subGadgetIds\": [8]}]"));
        MainActivity home = home();
        row((RecyclerView) home.findViewById(R.id.rvGadgets), "Points of interest").performClick();
        GadgetActivity screen = Robolectric.buildActivity(GadgetActivity.class, mApp.getNextStartedActivity()).setup().get();
        // The sub-gadget strip is filled only after the looper runs, so the test idles 200 ms
        // before reading it.
        AppHost.waitFor(() -> false, 200);
        // The strip sits two levels below R.id.subgadgets, and each of its children is one
        // sub-gadget's title.
        ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.subgadgets)).getChildAt(0)).getChildAt(0);
        assertEquals("Take-away", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("QR codes", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(0).performClick();
        assertEquals(TakeAwayActivity.class.getName(), mApp.getNextStartedActivity().getComponent().getClassName());

        row((RecyclerView) home.findViewById(R.id.rvGadgets), "Goods").performClick();
        GadgetActivity item = Robolectric.buildActivity(GadgetActivity.class, mApp.getNextStartedActivity()).setup().get();
        AppHost.waitFor(() -> false, 200);
        ViewGroup itemStrip = (ViewGroup) ((ViewGroup) ((ViewGroup) item.findViewById(R.id.subgadgets)).getChildAt(0)).getChildAt(0);
        assertEquals(1, itemStrip.getChildCount());
        assertEquals("QR codes", ((TextView) itemStrip.getChildAt(0)).getText().toString());
    }

    @Test
    public void adBannerAndFacebookLikeWhenTheAppHasTheirIds() {
        JsonObject content = mServer.store().app.getAsJsonObject("appContent");
        // With admob ids in the app content and a facebookAppId in the credentials, the home
        // screen adds the ad view and the footer's like block.
        content.add("admob", new JsonParser().parse("{\"id\": 1, \"appId\": \"app-1\", \"unitId\": \"unit-1\", \"mainAdUnitId\": \"main-1\"}"));
        mServer.store().app.getAsJsonObject("appStatus").add("credentials", new JsonParser().parse("{\"facebookAppId\": \"fb-1\"}"));
        // Gadget 20 is a sub-gadget, so it stays off the home list and only appears as the like
        // block at the list's end.
        mServer.store().gadgets().add(new JsonParser().parse("{\"id\": 20, \"key\": \"fblike\", \"title\": \"Like us\", \"isSub\": true, \"isFinished\": true}"));

        MainActivity home = home();
        assertTrue(((ViewGroup) home.findViewById(R.id.flAdViewContainer)).getChildAt(0) instanceof AdView);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvGadgets);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.waitFor(() -> home.findViewById(R.id.stubFbLike) != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.stubFbLike).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void poiItemsAskForLocationThenRegisterGeofencesAndCheckSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off, the location settings check made after the permission
        // is granted shows a dialog, asserted below.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A stamp gadget whose item has coordinates makes the app ask for location at start,
        // alongside the POI gadget.
        mServer.store().gadgets().add(new JsonParser().parse("{\"id\": 21, \"key\": \"stamp\", \"title\": \"Stamps\", \"isSub\": true, \"isFinished\": true, "
                + "\"items\": [{\"id\": 901, \"latitude\": 52.37, \"longitude\": 4.89}]}"));
        MainActivity home = home();
        assertTrue(AppHost.waitFor(() -> shadowOf(home).getLastRequestedPermission() != null));
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        mApp.grantPermissions(asked);
        // The result is delivered by hand to the home fragment, with both permissions granted (0
        // is PERMISSION_GRANTED).
        homeFragment(home).onRequestPermissionsResult(0, asked, new int[]{0, 0});
        AppHost.waitFor(() -> false, 200);
        // Once permission is granted, a retained geofence fragment exists for POI and one for
        // stamps.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("PoiGeofencesFragment") != null);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("StampGeofencesFragment") != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Coming near a POI opens the POI gadget from the home screen.
        Field alerts = PoiGeofencesRetainFragment.class.getDeclaredField("mAlerts");
        // mAlerts is private; reflection reaches the PendingIntents the POI fragment registered,
        // and sending the first one acts as coming near that point.
        alerts.setAccessible(true);
        ((List<PendingIntent>) alerts.get(home.getSupportFragmentManager().findFragmentByTag("PoiGeofencesFragment"))).get(0).send();
        // The pending intent starts MainActivity, which then forwards to GadgetActivity with the
        // POI fragment.
        Robolectric.buildActivity(MainActivity.class, mApp.getNextStartedActivity()).setup();
        assertEquals(PoiMainFragment.class.getName(), mApp.getNextStartedActivity().getStringExtra(BaseGadgetActivity.FRAGMENT_NAME));
    }
}
