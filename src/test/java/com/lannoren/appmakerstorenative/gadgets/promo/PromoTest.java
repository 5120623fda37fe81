/*
 * Drives the promo gadget end to end under Robolectric, acting only through the views a user sees.
 * Each test calls openPromo, which starts a new server with AppHost.start(), builds MainActivity,
 * waits until the sync has stored one RealmPromoContent and shown the Promotions entry, taps it,
 * and builds a GadgetActivity from the intent the home screen recorded. From then on, views are
 * found depth-first by their shown text, clicks climb to the nearest clickable ancestor, and count
 * badges read as null while hidden. mServer and mPromo are set only in openPromo, so every test
 * must call it first. Tests edit the server's store directly to change its later answers.
 */
package com.lannoren.appmakerstorenative.gadgets.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AppHost;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayActivity;

import io.realm.Realm;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The promo gadget opened from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PromoTest {

    /**
     * Set by openPromo. item edits its store in place, so a change there shows up in the server's
     * later answers.
     */
    private StubServer mServer;
    /**
     * The promo screen built from the home screen's intent. list, group, row and searchView all
     * read their views from it.
     */
    private GadgetActivity mPromo;

    /**
     * Runs once per class, before any test's openPromo calls AppHost.start().
     */
    @BeforeClass
    public static void server() {
        AppHost.server();
    }

    /** Home screen, sync, tap on the promo gadget: its screen in a GadgetActivity. */
    private void openPromo() {
        // A new server per test keeps cart lines and stock edits from one test out of the next.
        mServer = AppHost.start();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Realm realm = Realm.getDefaultInstance();
        // Both conditions are needed. The Realm count shows the sync stored the promo content, and
        // the text shows the home list rendered it. The lambda queries realm, so the instance is
        // closed only after the wait.
        assertTrue(AppHost.waitFor(() -> realm.where(RealmPromoContent.class).count() == 1 && find(home, "Promotions") != null));
        realm.close();
        click(find(home, "Promotions"));
        // Robolectric only records the started intent, so the intent is replayed into a
        // GadgetActivity by hand.
        Intent next = shadowOf(home).getNextStartedActivity();
        mPromo = Robolectric.buildActivity(GadgetActivity.class, next).setup().get();
        // Margherita appears only once the promo list has loaded, so later finds don't race the
        // first answer.
        assertTrue(AppHost.waitFor(() -> find(list(), "Margherita") != null));
    }

    @Test
    public void promoListsTabsCardsCartAndSearch() {
        openPromo();
        // main list: one group per take-away gadget, its new, hot and discounted products
        assertNotNull(find(list(), "Take-away"));
        for (String name : new String[]{"Pepperoni", "Quattro formaggi", "Diavola", "Tiramisu", "Ice cream"}) {
            assertNotNull(name, find(list(), name));
        }
        assertEquals(null, find(list(), "Vegetarian"));

        // + and - change the row count and the group badge (the server accepts: no revert)
        click(row("Margherita").findViewById(R.id.btnAddToCart));
        // The lambda never holds, so waitFor simply waits the full 500 ms, giving the cart request
        // time to be answered before the counts are read.
        AppHost.waitFor(() -> false, 500);
        // text returns null for a hidden view, so getting "1" also proves the count became
        // visible, both on the row and on the group header.
        assertEquals("1", text(row("Margherita"), R.id.tvCountInCart));
        assertEquals("1", text(group(), R.id.tvCountInCart));

        // the New tab, and back to the main list with the cart still holding the product
        click(((RecyclerView) mPromo.findViewById(R.id.rvTabs)).getChildAt(0));
        assertTrue(AppHost.waitFor(() -> find(list(), "Tiramisu") != null && find(list(), "Pepperoni") == null));
        // Back returns from the tab to the main list instead of closing the activity, as the next
        // wait expects Pepperoni again.
        mPromo.onBackPressed();
        assertTrue(AppHost.waitFor(() -> find(list(), "Pepperoni") != null));
        assertEquals("1", text(row("Margherita"), R.id.tvCountInCart));
        click(row("Margherita").findViewById(R.id.btnRemoveFromCart));
        AppHost.waitFor(() -> false, 500);
        // At zero the counts are hidden rather than showing "0", so text gives null.
        assertEquals(null, text(row("Margherita"), R.id.tvCountInCart));
        assertEquals(null, text(group(), R.id.tvCountInCart));

        // the gadget's card list: all its promoted products, no group header
        click(group().findViewById(R.id.tvMore));
        // In the card list the "More" text is gone, and Ice cream, a row further down the gadget's
        // products, is shown.
        assertTrue(AppHost.waitFor(() -> find(list(), "More") == null && find(list(), "Ice cream") != null));
        mPromo.onBackPressed();
        assertTrue(AppHost.waitFor(() -> find(list(), "More") != null));

        // search over every take-away product
        search("cola");
        // Cola appearing while Margherita disappears shows the results replaced the promo list
        // rather than filtering it.
        assertTrue(AppHost.waitFor(() -> find(list(), "Cola") != null && find(list(), "Margherita") == null));

        // a product opens in the take-away
        click(row("Cola"));
        // Tapping a product row starts TakeAwayActivity; it is not shown inside the promo screen.
        Intent next = shadowOf(mPromo).getNextStartedActivity();
        assertEquals(TakeAwayActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void plusMinusChecks() {
        openPromo();
        // - at zero: nothing happens
        search("cola");
        // A search is used to reach Cola as a single row, so row("Cola") finds that row.
        assertTrue(AppHost.waitFor(() -> find(list(), "Cola") != null));
        click(row("Cola").findViewById(R.id.btnRemoveFromCart));
        AppHost.waitFor(() -> false, 300);
        // isShown is checked directly. A hidden count after - at zero means no cart line was
        // created.
        assertFalse(row("Cola").findViewById(R.id.tvCountInCart).isShown());

        // + up to the maximum per order (3)
        for (int i = 1; i <= 3; i++) {
            // Each + waits 300 ms before the count is read, so after the i-th add the count reads
            // i: "1", "2", "3".
            click(row("Cola").findViewById(R.id.btnAddToCart));
            AppHost.waitFor(() -> false, 300);
            assertEquals(String.valueOf(i), text(row("Cola"), R.id.tvCountInCart));
        }
        // The fourth + is refused at once, so the toast is read without any wait.
        click(row("Cola").findViewById(R.id.btnAddToCart));
        assertEquals("You have reached the maximum quantity per order", ShadowToast.getTextOfLatestToast());

        // + beyond the stock (2)
        search("truffle");
        // Truffle pizza is found the same way, through a search.
        assertTrue(AppHost.waitFor(() -> find(list(), "Truffle pizza") != null));
        for (int i = 0; i < 2; i++) {
            click(row("Truffle pizza").findViewById(R.id.btnAddToCart));
            AppHost.waitFor(() -> false, 300);
        }
        assertEquals("2", text(row("Truffle pizza"), R.id.tvCountInCart));
        // The third + exceeds the stock of 2 and is refused immediately, like the per-order limit.
        click(row("Truffle pizza").findViewById(R.id.btnAddToCart));
        assertEquals("Such quantity is not available", ShadowToast.getTextOfLatestToast());

        // the server refuses (sold out meanwhile): the count goes back
        search("water");
        assertTrue(AppHost.waitFor(() -> find(list(), "Water") != null));
        // Stock is set to 0 on the server after the list has loaded. The app still allows +, so
        // only the server's answer refuses it. The test then waits both for the toast and for the
        // count to hide again.
        item(202).addProperty("remainingQuantity", 0);
        click(row("Water").findViewById(R.id.btnAddToCart));
        // Both conditions are polled together, because the count goes back only when the refusal
        // arrives.
        assertTrue(AppHost.waitFor(() -> "This product is not available".equals(ShadowToast.getTextOfLatestToast())
                && !row("Water").findViewById(R.id.tvCountInCart).isShown()));
    }

    // a product added in the take-away's own screen is counted on its promo row too (its gadget's cart)
    @Test
    public void rowCountsItsTakeAwayCart() {
        // Opening Margherita goes through TakeAwayActivity. The add made there must reach the
        // promo screen, which learns of it asynchronously, so the group badge is polled.
        openPromo();
        click(row("Margherita"));
        TakeAwayActivity takeAway = Robolectric.buildActivity(TakeAwayActivity.class, shadowOf(mPromo).getNextStartedActivity()).setup().get();
        // The add button appears only once the product screen has loaded.
        assertTrue(AppHost.waitFor(() -> find(takeAway, "Margherita") != null && takeAway.findViewById(R.id.btnAddToCart) != null));
        click(takeAway.findViewById(R.id.btnAddToCart));
        assertTrue(AppHost.waitFor(() -> "1".equals(text(group(), R.id.tvCountInCart))));
        assertEquals("1", text(row("Margherita"), R.id.tvCountInCart));
    }

    // a search's paging ends when its query is cleared, and follows a list/grid switch
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void searchPagingEndsWithItsQueryAndFollowsTheViewMode() {
        // The shorter screen of 640dp makes the list page as it scrolls.
        openPromo();
        RecyclerView products = (RecyclerView) list();
        // a search answered after its query is cleared leaves the promo list
        search("a");
        // The query is cleared right after submitting it, racing the search's answer. Waiting for
        // rlProgress to hide lets that late answer arrive first.
        searchView().setQuery("", false);
        assertTrue(AppHost.waitFor(() -> mPromo.findViewById(R.id.rlProgress).getVisibility() == View.GONE));
        // 1 + 7 is the header plus the seven rows of the main promo list, which shows the late
        // answer did not replace it.
        assertEquals(1 + 7, products.getAdapter().getItemCount());
        // 13 products with "a", pages of 6: the header and 2 pages, the third one not asked for yet
        search("a");
        // Each scroll to the last row asks for the next page. With 13 matches in pages of 6, this
        // stops at 12 rows plus the header.
        scrollToEndUntil(products, 1 + 12);
        searchView().setQuery("", false);
        // After the clear, scrolling to the end and waiting a full second must not append the
        // search's third page to the restored list.
        products.scrollToPosition(products.getAdapter().getItemCount() - 1);
        AppHost.waitFor(() -> false, 1000);
        assertEquals(1 + 7, products.getAdapter().getItemCount());

        search("a");
        scrollToEndUntil(products, 1 + 12);
        // After the list/grid switch, paging goes on: the third page adds the last match, giving 1
        // + 13.
        shadowOf(mPromo).clickMenuItem(R.id.view_mode);
        scrollToEndUntil(products, 1 + 13);
    }

    /**
     * Scrolls again on every poll, because a page appended by the last scroll moves the end. If
     * AppHost.waitFor gives up first, the assertion fails.
     */
    private static void scrollToEndUntil(RecyclerView products, int count) {
        assertTrue(AppHost.waitFor(() -> {
            products.scrollToPosition(products.getAdapter().getItemCount() - 1);
            return products.getAdapter().getItemCount() == count;
        }));
    }

    /**
     * The SearchView is the action view of the search item in the toolbar's menu, read through
     * MenuItemCompat.
     */
    private SearchView searchView() {
        Toolbar toolbar = mPromo.findViewById(R.id.toolbar);
        return (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search));
    }

    private void search(String query) {
        SearchView searchView = searchView();
        // The view is expanded first, as a tap on the icon would do. Submitting with true fires
        // the query listener.
        searchView.setIconified(false);
        searchView.setQuery(query, true);
    }

    /**
     * Looks only in take_away gadgets of the server's store and returns the live JsonObject, so
     * edits to it change later answers. Returns null when no item has the id.
     */
    private JsonObject item(long id) {
        for (JsonElement g : mServer.store().gadgets()) {
            if (!"take_away".equals(g.getAsJsonObject().get("key").getAsString())) continue;
            for (JsonElement item : g.getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsLong() == id) return item.getAsJsonObject();
            }
        }
        return null;
    }

    private View list() {
        return mPromo.findViewById(R.id.rvProducts);
    }

    /**
     * The nearest ancestor of the "Take-away" header text that also contains tvMore, which is the
     * group card.
     */
    private View group() {
        return parentWith(find(list(), "Take-away"), R.id.tvMore);
    }

    /**
     * Climbs from the product name to the first ancestor that contains rootContainer. findViewById
     * also matches the view itself.
     */
    private View row(String name) {
        return parentWith(find(list(), name), R.id.rootContainer);
    }

    /**
     * Returns view itself when it already contains id, and null when view is null.
     */
    private static View parentWith(View view, int id) {
        while (view != null && view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Returns null for a hidden view, which the tests read as a zero count. view must be non-null
     * and contain id.
     */
    private static String text(View view, int id) {
        TextView tv = view.findViewById(id);
        return tv.isShown() ? tv.getText().toString() : null;
    }

    private static void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        // The loop has moved from a label up to the clickable row or button around it, since
        // labels don't take clicks themselves.
        view.performClick();
    }

    private static View find(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search returning the first shown TextView whose whole text equals text. Hidden
     * subtrees are skipped, so text in a gone view is never found.
     */
    private static View find(View view, String text) {
        if (view == null || !view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
