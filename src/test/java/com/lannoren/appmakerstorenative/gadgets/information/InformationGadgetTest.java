/*
 * Exercises the information gadget as a user reaches it: each test starts the stub server, opens
 * the home screen, waits for the gadget data to arrive in the local Realm, taps the Information
 * row and builds the started GadgetActivity. Helpers lay the window out at a fixed size so the
 * recycler rows exist, find shown texts and click their nearest clickable ancestor. Tests then
 * check browsing, search and tag filters, ratings with and without moderation, team members'
 * article editing and the route map, asserting on the screen, on the Realm items and on the JSON
 * the stub server keeps. Some tests edit the server's store before the home screen is built, so
 * the app loads those settings.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannoren.appmakerstorenative.AppHost;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ShowUserActivity;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.utils.ZoomImageViewerActivity;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import stubserver.StubServer;

/** The information gadget as a user reaches it: home screen, then its row. */
@RunWith(RobolectricTestRunner.class)
public class InformationGadgetTest {
    /**
     * A new stub server for each test; tests change its store before opening the gadget when they
     * need other settings.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        // Runs before every test, so each opening of the home screen loads a fresh copy of the
        // stub data.
        mServer = AppHost.start();
    }


    // ---- helpers

    private GadgetActivity openGadget() {
        // A new home screen, set up fully so it starts loading the gadget data.
        return openGadget(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private GadgetActivity openGadget(MainActivity main) {
        // Waits until the item with id 25 is in the local Realm and the home layout shows the
        // Information row, so the tap below finds its target.
        assertTrue(AppHost.waitFor(() -> item(25) != null && find(layout(main), "Information") != null));
        click(main, "Information");
        return started(main, GadgetActivity.class);
    }

    /**
     * Returns the first started activity of the given type, built and set up from its intent.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // the home screen may have started others (e.g. location settings) before
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            // Runs out of started intents only when no activity of that type was started, and then
            // fails here.
            assertNotNull(intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    private static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A tall exact height lets the recycler lay out rows well below the screen, so find and
        // titles can see them.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return root;
    }

    /** The view's bounds on the screen, the window laid out as the device's display. */
    private static Rect onScreen(Activity activity, int id) {
        // Unlike layout, this measures at the real display size, so the bounds match where a user
        // sees the views.
        View root = activity.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        View view = activity.findViewById(id);
        int[] at = new int[2];
        // The position is taken in window coordinates, which equal the screen because the root is
        // laid out at the origin.
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A user's tap at the view's centre: it reaches whatever lies on top there. */
    private static void tap(Activity activity, int id) {
        // Dispatching through the decor view at a point, rather than calling performClick on the
        // view, lets an overlapping view take the tap.
        Rect bounds = onScreen(activity, id);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up use the same time, a zero-length press at the centre point.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        }
        AppHost.idle();
    }

    private static TextView find(View view, String text) {
        // Only shown views match, so texts behind hidden views or in gone rows are not picked.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, returning the first match in child order.
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown text (its nearest clickable parent). */
    private static void click(Activity activity, String text) {
        View view = find(layout(activity), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppHost.idle();
    }

    /** Titles of the entry rows of the shown level. */
    private static List<String> titles(Activity activity) {
        // Lays out first so the recycler has created its rows.
        layout(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        // A missing recycler, as on an item's page, gives an empty list.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
            // Rows without a text1 view are not entry rows and are left out.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        // Lays out first so the text is read from the current page.
        layout(activity);
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private static RealmInformationItem item(long id) {
        // Returns the first matching item or null, read from the default Realm.
        return Realm.getDefaultInstance().where(RealmInformationItem.class).equalTo("id", id).findFirst();
    }

    private JsonObject serverItem(long id) {
        // Gadget 1's items as the stub server holds them, including what the app uploaded.
        for (JsonElement e : mServer.store().gadget(1).getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        // Null when the server has no item with that id.
        return null;
    }

    // ---- browse, header, contacts

    @Test
    public void browsesLevelsAndOpensContacts() {
        GadgetActivity gadget = openGadget();
        // level query: categories by parentId and items by categoryId, sorted by position
        assertEquals(asList("Places", "Services", "About the Town"), titles(gadget));
        click(gadget, "Places");
        assertEquals(asList("Cafes", "Museums"), titles(gadget));
        click(gadget, "Cafes");
        assertEquals(asList("Blue Cup Cafe", "Corner Bakery"), titles(gadget));
        click(gadget, "Blue Cup Cafe");
        // An item's page has no entry list, so no rows are found.
        assertEquals(asList(), titles(gadget));
        assertEquals("Blue Cup Cafe", text(gadget, R.id.tvTitle));
        assertEquals("Coffee, Wifi", text(gadget, R.id.tvTags));
        // The e-mail contact opens a mailto intent with the address.
        click(gadget, "hello@bluecup.example");
        assertEquals("mailto:hello@bluecup.example", shadowOf(gadget).getNextStartedActivity().getDataString());
        // The bare domain gains an http scheme in the view intent.
        click(gadget, "bluecup.example");
        assertEquals("http://bluecup.example", shadowOf(gadget).getNextStartedActivity().getDataString());
        // Spaces are dropped from the number, so "+49 30 1234567" becomes "tel:+49301234567".
        click(gadget, "+49 30 1234567");
        assertEquals("tel:+49301234567", shadowOf(gadget).getNextStartedActivity().getDataString());
        // Going back returns to the list of the category the item was opened from.
        gadget.onBackPressed();
        AppHost.idle();
        assertEquals(asList("Blue Cup Cafe", "Corner Bakery"), titles(gadget));
    }

    @Test
    public void opensALoneEntryAtOnceForVisitors() {
        GadgetActivity gadget = openGadget();
        // Visitors see no one-row list for a level with a single entry.
        click(gadget, "Services");
        // Services holds one item only: its page opens in place of a one-row list
        assertEquals(asList(), titles(gadget));
        assertEquals("Tourist Office", text(gadget, R.id.tvTitle));
    }

    // ---- search and tags

    @Test
    public void searchesTitlePrefixesAndFiltersByTags() {
        GadgetActivity gadget = openGadget();
        // The search field is the action view of the toolbar's search item.
        SearchView search = (SearchView) toolbar(gadget).getMenu().findItem(R.id.search).getActionView();
        // Sets the query without submitting it; matching runs as the text changes.
        search.setQuery("c", false);
        AppHost.idle();
        // nothing at the root starts with C; nested matches wait behind "show more" ("Blue Cup Cafe" has no C prefix)
        assertEquals(gadget.getString(R.string.info_no_results_on_current_level_see_nested), text(gadget, R.id.tvSearchResultsCount));
        assertEquals(asList(), titles(gadget));
        click(gadget, gadget.getString(R.string.info_show_more));
        // Nested matches come from all levels and are listed by title.
        assertEquals(asList("Cafes", "City Museum", "Corner Bakery"), titles(gadget));
        // Clears the search so the following browsing shows plain levels.
        search.setQuery("", false);
        AppHost.idle();

        click(gadget, "Places");
        click(gadget, "Cafes");
        // All-of matching: only an entry tagged both Coffee and Wifi remains.
        filter(gadget, false, "Coffee", "Wifi");
        assertEquals(asList("Blue Cup Cafe"), titles(gadget));
        // The tags are toggled, not set; with any-of matching both cafes are listed again.
        filter(gadget, true, "Coffee", "Bread");
        assertEquals(asList("Blue Cup Cafe", "Corner Bakery"), titles(gadget));
    }

    /** Opens the tag dialog, toggles the tags, chooses any (or) / all (and) and shows. */
    private static void filter(GadgetActivity gadget, boolean or, String... toggle) {
        // The filter item must be visible on this level before it is clicked.
        assertTrue(toolbar(gadget).getMenu().findItem(R.id.filter).isVisible());
        shadowOf(gadget).clickMenuItem(R.id.filter);
        AppHost.idle();
        // The tags dialog is a fragment found under its class's canonical name as tag.
        View dialog = gadget.getSupportFragmentManager().findFragmentByTag(InformationDialogTagsFragment.class.getCanonicalName()).getView();
        ListView tags = dialog.findViewById(R.id.listView);
        for (String tag : toggle) {
            for (int i = 0; i < tags.getAdapter().getCount(); i++) {
                // Builds a fresh row for each position instead of using shown rows, so every tag
                // is reached without the list being laid out.
                View row = tags.getAdapter().getView(i, null, tags);
                if (tag.contentEquals(((TextView) row.findViewById(R.id.text_view_title)).getText())) {
                    // Clicking the row's check box toggles that tag in the dialog's state.
                    row.findViewById(R.id.check_box).performClick();
                }
            }
        }
        ((RadioGroup) dialog.findViewById(R.id.radio_group)).check(or ? R.id.radio_button_or : R.id.radio_button_and);
        // Applies the chosen tags and closes the dialog.
        dialog.findViewById(R.id.button_show).performClick();
        AppHost.idle();
    }

    // ---- ratings

    @Test
    public void listsAndAddsRatings() {
        GadgetActivity gadget = openGadget();
        click(gadget, "Places");
        click(gadget, "Cafes");
        click(gadget, "Blue Cup Cafe");
        // The rating count label after the stars opens the list of the item's two ratings.
        click(gadget, " (2)");
        assertNotNull(find(layout(gadget), "Great coffee"));
        click(gadget, gadget.getString(R.string.info_rate_it));
        // A visitor who is not signed in types a name; a signed-in user's name is filled in.
        View name = gadget.findViewById(R.id.etName);
        assertEquals(View.VISIBLE, name.getVisibility());
        ((TextView) name).setText("Dora");
        ((TextView) gadget.findViewById(R.id.etComment)).setText("Lovely tea");
        // Opens the dialog listing the rate values.
        gadget.findViewById(R.id.flRating).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        gadget.findViewById(R.id.btnSend).performClick();
        // confirmed at once (no moderation): stored on the server and added to the item here
        assertTrue(AppHost.waitFor(() -> item(21).getRatings().size() == 3));
        // The third stored rating on the server is the one just sent.
        assertEquals(3, serverItem(21).getAsJsonArray("ratings").get(2).getAsJsonObject().get("rate").getAsInt());
        // The new comment may show after the stored rating, so its appearance gets a short wait
        // first.
        AppHost.waitFor(() -> find(layout(gadget), "Lovely tea") != null, 2000);
        assertNotNull(find(layout(gadget), "Lovely tea"));
    }

    @Test
    public void keepsModeratedRatingsOffTheList() {
        // Set on the server before the gadget is loaded, so the app picks up moderation.
        mServer.store().gadget(1).getAsJsonObject("settings").addProperty("ratingsModeration", true);
        GadgetActivity gadget = openGadget();
        click(gadget, "Places");
        click(gadget, "Cafes");
        click(gadget, "Corner Bakery");
        click(gadget, gadget.getString(R.string.info_rate_it));
        // The rate-it label is tapped a second time before the rating form fields are used.
        click(gadget, gadget.getString(R.string.info_rate_it));
        ((TextView) gadget.findViewById(R.id.etComment)).setText("Fresh bread");
        gadget.findViewById(R.id.btnSend).performClick();
        // Moderated ratings go to this pending list on the server instead of onto the item.
        List<JsonObject> pending = mServer.store().state("info.pendingRatings", ArrayList::new);
        assertTrue(AppHost.waitFor(() -> pending.size() == 1));
        // A condition that never holds, used only to let time pass so a late local add would show
        // up below.
        AppHost.waitFor(() -> false, 500);
        // A moderated rating is not added to the local item.
        assertEquals(0, item(22).getRatings().size());
        // No rate was chosen in the dialog, and the rating was sent with rate 5.
        assertEquals(5, pending.get(0).get("rate").getAsInt());
    }

    @Test
    public void knowsWhatTheSignedInUserRated() {
        // Turns on the app's protection so the profile menu leads to a login.
        mServer.store().app.getAsJsonObject("appStatus").addProperty("protection", true);
        mServer.store().gadget(1).getAsJsonObject("settings").addProperty("ratingsModeration", true);
        GadgetActivity gadget = openGadget(signedInHome("anna", "secret1"));
        click(gadget, "Places");
        click(gadget, "Cafes");
        click(gadget, "Blue Cup Cafe");
        click(gadget, " (2)");
        // Ann's rating is anna's: no second one
        assertEquals(View.GONE, gadget.findViewById(R.id.btnRateIt).getVisibility());
        gadget.onBackPressed();
        // Two backs lead from the ratings past the item page back to the cafe list.
        gadget.onBackPressed();
        AppHost.idle();
        click(gadget, "Corner Bakery");
        click(gadget, gadget.getString(R.string.info_rate_it));
        click(gadget, gadget.getString(R.string.info_rate_it));
        // For a signed-in user the name field holds the user's first and last name.
        assertEquals("Anna Berg", text(gadget, R.id.etName));
        gadget.findViewById(R.id.btnSend).performClick();
        // With moderation on, the page tells the user the rating waits for review.
        assertTrue(AppHost.waitFor(() -> find(layout(gadget), gadget.getString(R.string.your_feedback_is_waiting_for_moderation)) != null));
        // Even while pending, the item counts as rated by this user in the local store.
        assertTrue(RatingBarUtils.isItemRated(Realm.getDefaultInstance(), 22));
    }

    // ---- team members add and edit articles

    /** Signs in a team member through the login screen. */
    private MainActivity teamMemberHome() {
        // A user flagged as team member, added to the server before the login, so the app can edit
        // articles.
        mServer.store().app.getAsJsonArray("users").add(new JsonParser().parse(
                "{\"id\": 9, \"login\": \"tina\", \"password\": \"pw9\", \"firstName\": \"Tina\", \"lastName\": \"Team\", \"teamMember\": true, \"customFields\": []}"));
        return signedInHome("tina", "pw9");
    }

    private MainActivity signedInHome(String name, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen must finish loading before the profile menu is used.
        assertTrue(AppHost.waitFor(() -> item(25) != null));
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric does not launch the login screen, so it is built from the captured intent.
        Activity login = Robolectric.buildActivity(ShowUserActivity.class, intent).setup().get();
        AppHost.idle();
        ((TextView) login.findViewById(R.id.edit_text_login)).setText(name);
        ((TextView) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // The login screen finishes itself once the credentials are accepted.
        assertTrue(AppHost.waitFor(login::isFinishing));
        // Results are not passed between activities built this way, so the login result is
        // delivered to the home screen by hand.
        shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppHost.idle();
        return main;
    }

    private static MaterialEditText contactField(Activity activity, int row, int id) {
        // Each contact the editor adds is a child row of this container, in the order added.
        return ((ViewGroup) activity.findViewById(R.id.llContactsContainer)).getChildAt(row).findViewById(id);
    }

    private static void save(GadgetActivity gadget) {
        // Saving is a toolbar menu action on the article editor.
        shadowOf(gadget).clickMenuItem(R.id.menu_item_save);
        AppHost.idle();
    }

    @Test
    public void teamMemberAddsAndEditsArticles() {
        GadgetActivity gadget = openGadget(teamMemberHome());
        click(gadget, "Services");
        // a team member sees the lone item as a row (it may be edited)
        assertEquals(asList("Tourist Office"), titles(gadget));
        gadget.onBackPressed();
        click(gadget, "Places");
        click(gadget, "Cafes");
        assertTrue(toolbar(gadget).getMenu().findItem(R.id.menu_item_add_article).isVisible());
        shadowOf(gadget).clickMenuItem(R.id.menu_item_add_article);
        AppHost.idle();
        // The server's item count before saving, to show that failed saves upload nothing.
        int items = mServer.store().gadget(1).getAsJsonArray("items").size();
        save(gadget);
        // An empty title is the first error reported.
        assertEquals(gadget.getString(R.string.formvalidations_empty), ((TextInputLayout) gadget.findViewById(R.id.tilTitle)).getError().toString());
        ((TextView) gadget.findViewById(R.id.etTitle)).setText("Tea House");
        // Adds an e-mail contact row, then a link row, so row 0 is e-mail and row 1 is link.
        click(gadget, gadget.getString(R.string.info_add_email));
        click(gadget, gadget.getString(R.string.info_add_link));
        contactField(gadget, 0, R.id.etTitle).setText("Mail");
        contactField(gadget, 0, R.id.etValue).setText("tea at house");
        contactField(gadget, 1, R.id.etTitle).setText("Web");
        contactField(gadget, 1, R.id.etValue).setText("no link");
        save(gadget);
        // Invalid contacts stop the save with a toast and per-field errors.
        assertEquals(gadget.getString(R.string.please_fix_errors_and_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(gadget.getString(R.string.formvalidations_not_email), contactField(gadget, 0, R.id.etValue).getError().toString());
        assertEquals(gadget.getString(R.string.formvalidations_not_link), contactField(gadget, 1, R.id.etValue).getError().toString());
        // The failed save left the server's items unchanged.
        assertEquals(items, mServer.store().gadget(1).getAsJsonArray("items").size());
        contactField(gadget, 0, R.id.etValue).setText("tea@house.example");
        contactField(gadget, 1, R.id.etValue).setText("teahouse.example");
        gadget.findViewById(R.id.tvCreateLocation).performClick();
        // Answers the place picker with a place, giving the article its address and coordinates.
        shadowOf(gadget).receiveResult(shadowOf(gadget).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE, new Place("2 Tea Lane", new LatLng(52.53, 13.42))));
        gadget.findViewById(R.id.tvTags).performClick();
        AppHost.idle();
        // The tags dialog is the fragment added last.
        View tags = gadget.getSupportFragmentManager().getFragments().get(gadget.getSupportFragmentManager().getFragments().size() - 1).getView();
        List<Integer> inserted = new ArrayList<>();
        ((RecyclerView) tags.findViewById(R.id.rvTags)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        for (String tag : asList("Tea", "Cakes")) {
            ((TextView) tags.findViewById(R.id.etTag)).setText(tag);
            // Each tag typed is added as a new row of the dialog's list.
            tags.findViewById(R.id.btnAdd).performClick();
        }
        // the dialog's list is told of each tag at the row it takes
        assertEquals(asList(0, 1), inserted);
        tags.findViewById(R.id.btnOk).performClick();
        AppHost.idle();
        assertEquals("Tea, Cakes", text(gadget, R.id.tvTags));
        // Granted before the tap, so choosing the camera source goes straight to the camera
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        gadget.findViewById(R.id.ivPicture).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idle();
        Intent camera = shadowOf(gadget).getNextStartedActivity();
        // The camera answers with a small bitmap in the "data" extra, as image capture intents do.
        shadowOf(gadget).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        save(gadget);
        // The new article appears in the list only after the save has gone through the server.
        assertTrue(AppHost.waitFor(() -> asList("Blue Cup Cafe", "Corner Bakery", "Tea House").equals(titles(gadget))));
        RealmInformationItem created = Realm.getDefaultInstance().where(RealmInformationItem.class).equalTo("title", "Tea House").findFirst();
        assertEquals(12, created.getCategoryId());
        assertEquals(2, serverItem(created.getId()).getAsJsonArray("contacts").size());
        assertEquals("Tea, Cakes", created.getTagsFromList().toString());
        assertEquals("2 Tea Lane", created.getAddress());
        // Compared with a tolerance because the latitude is a double.
        assertEquals(52.53, created.getLatitude(), 1e-9);

        // the picture went up with the article; its page zooms it
        assertTrue(created.getOriginalPhoto().endsWith("/information/pictures/" + created.getId() + ".jpg"));
        click(gadget, "Tea House");
        gadget.findViewById(R.id.ivPicture).performClick();
        Intent zoom = shadowOf(gadget).getNextStartedActivity();
        assertEquals(ZoomImageViewerActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen is handed the original photo's address.
        assertTrue(zoom.getExtras().toString().contains(created.getOriginalPhoto()));
        assertTrue(toolbar(gadget).getMenu().findItem(R.id.menu_item_edit_article).isVisible());
        shadowOf(gadget).clickMenuItem(R.id.menu_item_edit_article);
        AppHost.idle();
        TextView title = gadget.findViewById(R.id.etTitle);
        assertEquals("Tea House", title.getText().toString());
        title.setText("Tea Room");
        ((ViewGroup) gadget.findViewById(R.id.llContactsContainer)).getChildAt(0).findViewById(R.id.ivRemove).performClick();
        save(gadget);
        long id = created.getId();
        // The edit is confirmed once the local item shows the new title.
        assertTrue(AppHost.waitFor(() -> "Tea Room".equals(item(id).getTitle())));
        assertEquals(1, item(id).getContacts().size());
        // The contact left on the server is the link.
        assertEquals("link", serverItem(id).getAsJsonArray("contacts").get(0).getAsJsonObject().get("itemType").getAsString());
    }

    // ---- route map

    @Test
    public void routeMapDrawsARouteAddsAndDeletesEntries() {
        // Granted before the map opens, so it can use the device location at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GadgetActivity gadget = openGadget(teamMemberHome());
        click(gadget, "Places");
        click(gadget, "Cafes");
        assertTrue(toolbar(gadget).getMenu().findItem(R.id.route).isVisible());
        shadowOf(gadget).clickMenuItem(R.id.route);
        RouteActivity route = started(gadget, RouteActivity.class);
        // A one-element array lets the callback lambda hand the map back.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.idle();
        // One marker for each of the two cafes in this category.
        assertEquals(2, map[0].getMarkers().size());
        locateAt(route);

        // Opening a marker shows that entry's popup.
        map[0].clickMarker(map[0].getMarkers().get(0));
        AppHost.idle();
        assertEquals("Blue Cup Cafe", text(route, R.id.tvTitle));
        // the add button and the popup's Delete lie clear of each other on the screen
        assertFalse(Rect.intersects(onScreen(route, R.id.fabAdd), onScreen(route, R.id.btnDelete)));
        click(route, route.getString(R.string.info_route_to));
        // The route is drawn as a single polyline once the stub has answered.
        assertTrue(AppHost.waitFor(() -> map[0].getPolylines().size() == 1));
        // the stub's plain route: along the latitude, then to the entry
        assertEquals(asList(new LatLng(52.51, 13.39), new LatLng(52.51, 13.405), new LatLng(52.52, 13.405)), map[0].getPolylines().get(0).getPoints());

        // The add button adds an entry at the current fix.
        route.findViewById(R.id.fabAdd).performClick();
        assertTrue(AppHost.waitFor(() -> map[0].getMarkers().size() == 3));
        // The added entry is titled with the user's full name and the fix's coordinates.
        RealmInformationItem added = Realm.getDefaultInstance().where(RealmInformationItem.class).equalTo("title", "Tina Team - lat:52.51, lon:13.39").findFirst();
        assertEquals(12, added.getCategoryId());
        long id = added.getId();
        // The third marker is the entry just added.
        map[0].clickMarker(map[0].getMarkers().get(2));
        AppHost.idle();
        // A real tap at the button's spot, so it passes only if Delete is on top there.
        tap(route, R.id.btnDelete);
        assertEquals(2, map[0].getMarkers().size());
        // Deleting also removes the entry from the local store.
        assertNull(item(id));
    }

    @Test
    public void routeMapUsesTheLocationOnceGrantedAndAGoneEntrysPopupCloses() {
        GadgetActivity gadget = openGadget(teamMemberHome());
        click(gadget, "Places");
        click(gadget, "Cafes");
        shadowOf(gadget).clickMenuItem(R.id.route);
        RouteActivity route = started(gadget, RouteActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.idle();
        // the user grants the location the map asks for; the add button then adds at the fix
        String[] asked = shadowOf(route).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Feeds the granted result straight to the activity, as the system would after a user
        // agrees; it assumes two permissions were asked.
        route.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        locateAt(route);
        route.findViewById(R.id.fabAdd).performClick();
        // The third marker shows that the fix was used after the grant.
        assertTrue(AppHost.waitFor(() -> map[0].getMarkers().size() == 3));

        // the entries are gone from the store while the map shows them: the popup's route closes it
        Realm realm = Realm.getDefaultInstance();
        // Removes the category's entries behind the map's back while their markers remain.
        realm.executeTransaction(r -> r.where(RealmInformationItem.class).equalTo("categoryId", 12L).findAll().deleteAllFromRealm());
        map[0].clickMarker(map[0].getMarkers().get(0));
        AppHost.idle();
        // The popup's route action finds its entry gone.
        click(route, route.getString(R.string.info_route_to));
        // The popup is closed and no route is drawn.
        assertEquals(0, route.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, map[0].getPolylines().size());
    }

    /** The device's location fix, at the route map. */
    private static void locateAt(RouteActivity route) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.51);
        here.setLongitude(13.39);
        // A current time makes the simulated fix fresh.
        here.setTime(System.currentTimeMillis());
        // Delivers the fix through the location manager's shadow, as if the GPS provider reported
        // it.
        shadowOf((LocationManager) route.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppHost.idle();
    }
}
