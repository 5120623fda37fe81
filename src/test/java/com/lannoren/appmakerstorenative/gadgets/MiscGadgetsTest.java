/*
 * Drives the goods, points-of-interest and QR code gadgets under Robolectric the way a user would.
 * openFromHome starts the app host, taps a home row and follows the started intent into a gadget
 * screen. Tests then tap rows, buttons and menu items and check the intents that come out. The
 * helpers keep no state of their own. follow and started each pop the next started intent from an
 * activity's shadow, so each must come after the click that started something and before the next
 * one. The map helpers get the GoogleMap through a callback and wait on its camera target before
 * checking markers.
 */
package com.lannoren.appmakerstorenative.gadgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.AppHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.GadgetActivityNoActionBar;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Goods, POI and QR code gadgets opened from the home list, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscGadgetsTest {

    /** Starts the app and taps the home row with that title; returns the gadget screen it opens. */
    static GadgetActivity openFromHome(String title) {
        AppHost.start();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = home.findViewById(R.id.rvGadgets);
        // Waits until the adapter holds at least nine rows, so the search below runs on a loaded
        // list rather than an empty one.
        AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 9);
        // the row may lie below the screen
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        // findText only matches shown views, so this waits for the scroll to lay out the wanted
        // row before it is clicked.
        AppHost.waitFor(() -> findText(rows, title) != null);
        // The click goes to the whole row, found by climbing from the title, because the row view
        // is the one attached to the list's item click.
        rowOf(findText(rows, title)).performClick();
        GadgetActivity gadget = follow(home, GadgetActivity.class);
        // Returns only once the gadget's own list has children, so callers can tapRow straight
        // away.
        AppHost.waitFor(() -> list(gadget) != null && list(gadget).getChildCount() > 0);
        return gadget;
    }

    /**
     * Pops the next intent the source activity started, asserts that it targets the requested
     * class, and builds and sets up that activity with the same intent so it sees the same extras.
     */
    static <A extends Activity> A follow(Activity from, Class<A> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        A activity = Robolectric.buildActivity(type, next).setup().get();
        // The condition never holds, so this waits out the whole 50 timeout and gives the new
        // screen time to load.
        AppHost.waitFor(() -> false, 50);
        return activity;
    }

    /**
     * Depth-first search for the first shown TextView whose text equals the string exactly; hidden
     * or GONE copies are skipped, and it returns null when nothing matches.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Climbs parents until the parent is a RecyclerView and returns that list item; the view
     * passed in must sit inside a RecyclerView.
     */
    static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    static void tapRow(FragmentActivity activity, String title) {
        // Searches the whole window, not only the list, so the title must be unique among the
        // shown views.
        rowOf(findText(activity.getWindow().getDecorView(), title)).performClick();
        AppHost.waitFor(() -> false, 50);
    }

    static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The options menu the current screen builds. */
    static Menu menu(FragmentActivity activity) {
        // A fresh MenuBuilder filled by the content fragment shows what that fragment offers,
        // without the activity's own menu state.
        Menu menu = new MenuBuilder(activity);
        content(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent shared(Activity activity) {
        // The started intent wraps the real share intent in EXTRA_INTENT, as a chooser does, so
        // the share intent is read from that extra.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        return started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void goodsItemOpensItsLinkAndSharesItsImage() {
        GadgetActivity goods = openFromHome("Goods");
        tapRow(goods, "Coffee beans");

        assertNotNull(findText(goods.getWindow().getDecorView(), "Coffee beans"));
        goods.findViewById(R.id.btnGo).performClick();
        assertEquals("http://shop.example/coffee", started(goods).getDataString());
        // The expected share text is built from the stub server's base URL plus the image path.
        assertEquals(AppHost.server().url() + "/images/goods-coffee.png", shared(goods).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goodsLinkWithSchemeIsKeptAndNoImageMeansNoShare() {
        GadgetActivity goods = openFromHome("Goods");
        tapRow(goods, "Tea set");

        goods.findViewById(R.id.btnGo).performClick();
        assertEquals("https://shop.example/tea", started(goods).getDataString());
        // Tea set has no image, so the fragment never adds the share item and findItem returns
        // null.
        assertNull(menu(goods).findItem(R.id.menu_item_share));
    }

    static GoogleMap map(FragmentActivity activity) {
        // A one-element array lets the callback lambda store the map, since a lambda can only
        // capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) content(activity)).getMapAsync(m -> map[0] = m);
        AppHost.waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Uses exact LatLng equality, so the coordinates must match the stored ones exactly; returns
     * null when no marker matches.
     */
    static Marker markerAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(new LatLng(latitude, longitude))) return marker;
        }
        return null;
    }

    static void assertVisible(Activity activity, int... ids) {
        // Checks all six channel buttons: those passed in must be VISIBLE and every other must be
        // GONE, not INVISIBLE. Called with no ids, it asserts that all six are gone.
        for (int id : new int[]{R.id.facebook, R.id.sms, R.id.youtube, R.id.contacts, R.id.call, R.id.qrcode}) {
            boolean wanted = false;
            for (int visible : ids) wanted |= visible == id;
            assertEquals(wanted ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void poiDetailChannelsQrCodeAndMapMarkers() {
        GadgetActivity poi = openFromHome("Points of interest");
        tapRow(poi, "Central Cafe");
        GadgetActivityNoActionBar detail = follow(poi, GadgetActivityNoActionBar.class);

        detail.findViewById(R.id.sms).performClick();
        assertEquals("sms:+15551230001", started(detail).getDataString());
        detail.findViewById(R.id.qrcode).performClick();
        AppHost.waitFor(() -> false, 50);
        // The dialog is found by its fragment tag after a short pause, once the click has shown
        // it.
        Fragment qr = detail.getSupportFragmentManager().findFragmentByTag("QrcodeDialog");
        // the code's image is laid out at a size, which Glide waits for before it loads
        assertTrue(AppHost.waitFor(() -> qr.getView().getWidth() > 0 && qr.getView().getHeight() > 0));

        shadowOf(detail).clickMenuItem(R.id.open_on_map);
        GadgetActivityNoActionBar mapScreen = follow(detail, GadgetActivityNoActionBar.class);
        GoogleMap map = map(mapScreen);
        // Waits until the camera target's latitude is no longer 0, which means the map has been
        // positioned.
        AppHost.waitFor(() -> map.getCameraPosition().target.latitude != 0);
        assertEquals(2, map.getMarkers().size());
        // The detail map shows two markers but centres on the cafe's own point.
        assertEquals(new LatLng(52.3702, 4.8952), map.getCameraPosition().target);

        // clickMarker returns true when the click is handled; tapping the other point opens a
        // PoiDetailFragment with param_id 702.
        assertTrue(map.clickMarker(markerAt(map, 52.3792, 4.9003)));
        Intent next = started(mapScreen);
        assertEquals(PoiDetailFragment.class.getName(), next.getStringExtra("fragmentName"));
        assertEquals(702, next.getBundleExtra("bundle").getLong("param_id"));
    }

    @Test
    public void poiChannelsShowOnlyWhenSetAndTheListMapShowsAllPoints() {
        GadgetActivity poi = openFromHome("Points of interest");
        tapRow(poi, "Central Cafe");
        GadgetActivityNoActionBar cafe = follow(poi, GadgetActivityNoActionBar.class);
        assertVisible(cafe, R.id.facebook, R.id.sms, R.id.youtube, R.id.contacts, R.id.call, R.id.qrcode);
        cafe.findViewById(R.id.contacts).performClick();
        assertEquals("mailto:hello@cafe.example", started(cafe).getDataString());

        // The list activity stays alive after follow, so its rows can be tapped again for the next
        // point.
        tapRow(poi, "Old Harbour");
        GadgetActivityNoActionBar harbour = follow(poi, GadgetActivityNoActionBar.class);
        assertVisible(harbour, R.id.call);
        assertEquals(View.GONE, harbour.findViewById(R.id.info_label).getVisibility());
        harbour.findViewById(R.id.call).performClick();
        assertEquals("tel:+15551230002", started(harbour).getDataString());

        tapRow(poi, "Market stall");
        // Market stall sets no channel, so all six buttons must be GONE.
        assertVisible(follow(poi, GadgetActivityNoActionBar.class));

        shadowOf(poi).clickMenuItem(R.id.open_on_map);
        GoogleMap map = map(follow(poi, GadgetActivity.class));
        AppHost.waitFor(() -> map.getCameraPosition().target.latitude != 0);
        assertEquals(2, map.getMarkers().size());
        // The list's map centres on the midpoint of the two points: (52.3702 + 52.3792) / 2 =
        // 52.3747 and (4.8952 + 4.9003) / 2 = 4.89775.
        assertEquals(new LatLng((52.3702 + 52.3792) / 2, (4.8952 + 4.9003) / 2), map.getCameraPosition().target);
    }

    static Button action(Activity activity) {
        LinearLayout bottom = activity.findViewById(R.id.linearLayoutBottomContentFragment);
        // Returns null when the bottom layout has no children, which is how a QR type without an
        // action shows up.
        return bottom.getChildCount() == 0 ? null : (Button) bottom.getChildAt(0);
    }

    static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textViewQrCodeContentFragment)).getText().toString();
    }

    @Test
    public void qrcodeUrlItemOpensTheSiteAndSharesItsLink() {
        GadgetActivity qr = openFromHome("QR codes");
        tapRow(qr, "Our website");

        // the item's title shows in the bar, over the gadget's set before it
        assertEquals("Our website", ((Toolbar) qr.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("https://apps.example/site", text(qr));
        assertEquals("Go to site", action(qr).getText().toString());
        action(qr).performClick();
        assertEquals("https://apps.example/site", started(qr).getDataString());
        // The shared link differs from the shown content; it is the app link carrying the item's
        // anchor.
        assertEquals("https://apps.example/appm/app-sample#qrcode-801", shared(qr).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void qrcodeTypesChooseTextAndAction() {
        GadgetActivity qr = openFromHome("QR codes");
        // An empty text is a real expected value for the call case; null in the button column
        // means no action button, and the last two columns are then unused.
        String[][] cases = {
                // name, text, button, intent action, address
                {"Write to us", "info@apps.example", "Send e-mail", Intent.ACTION_SENDTO, "mailto:info@apps.example"},
                {"Wi-Fi password", "guest-2024", null, null, null},
                {"Call the desk", "", "Call", Intent.ACTION_DIAL, "tel:+15551230003"},
                {"Book by SMS", "TABLE 2", "Send SMS", Intent.ACTION_SENDTO, "smsto:+15551230004"},
        };
        for (String[] c : cases) {
            tapRow(qr, c[0]);
            assertEquals(c[1], text(qr));
            if (c[2] == null) {
                assertNull(action(qr));
            } else {
                assertEquals(c[2], action(qr).getText().toString());
                action(qr).performClick();
                Intent intent = started(qr);
                assertEquals(c[3], intent.getAction());
                // Rebuilding from the scheme and the decoded scheme-specific part compares the
                // address without depending on percent-encoding in the data string.
                assertEquals(c[4], intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart());
                // Only smsto intents carry sms_body, set to the shown text; every other case must
                // have no body extra at all.
                assertEquals(c[4].startsWith("smsto") ? c[1] : null, intent.getStringExtra("sms_body"));
            }
            // Back returns to the list, and the wait for the next title keeps the next tapRow from
            // searching the detail screen.
            qr.onBackPressed();
            AppHost.waitFor(() -> findText(list(qr), c[0]) != null);
        }
    }
}
