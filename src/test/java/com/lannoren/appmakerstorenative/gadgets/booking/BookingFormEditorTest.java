/*
 * Opens the booking form from the home screen's booking popup and submits it to the stub server,
 * then checks the stored booking and the dialogs the app shows. Each test sets the device zone to
 * New York, while expected slots are computed in Paris time, so reading the wrong zone would shift
 * the expected epoch seconds. openForm starts the host once, launches home twice and clicks the
 * popup. fill and submit then drive the form, and okOf waits for each dialog in turn, checks its
 * message and presses OK. bookings() reads gadget 4's items on the stub server, and tests also
 * write there to set up existing bookings.
 */
package com.lannoren.appmakerstorenative.gadgets.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AppHost;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import io.realm.Realm;
import stubserver.StubServer;

/**
 * The booking form as the home screen's booking popup opens it (gadget 4, 30-minute interval,
 * services of 30, 60 and 15 minutes, times in Europe/Paris).
 */
@RunWith(RobolectricTestRunner.class)
public class BookingFormEditorTest {
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    private StubServer mServer;
    private MainActivity mActivity;
    private final TimeZone mDeviceZone = TimeZone.getDefault();

    /** The device's timezone differs from the app's: slots are still offered and sent in Paris time. */
    @Before
    public void setDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(mDeviceZone);
    }

    @Test
    public void bookingFromThePopupIsSentAndItsFieldsKept() {
        BookingFormEditorFragment form = openForm();
        android.os.Bundle args = form.getArguments();
        // The arguments hold a zero-based month, as Calendar does, while ZonedDateTime.of takes 1
        // to 12, so month 0 becomes January.
        long slot = ZonedDateTime.of(args.getInt("year"), args.getInt("month") + 1, args.getInt("day"),
                args.getInt("hour"), args.getInt("minutes"), 0, 0, PARIS).toEpochSecond();
        fill("Ann Smith", "ann@example.com");
        click(row("Haircut").findViewById(android.R.id.button1));
        submit();
        okOf(R.string.your_request_has_been_sent);

        JsonObject booking = bookings().get(0).getAsJsonObject();
        assertEquals(slot, booking.get("startAt").getAsLong());
        // Haircut is the 30-minute service, so the end is the start plus 1800 seconds.
        assertEquals(slot + 30 * 60, booking.get("endAt").getAsLong());
        assertEquals("Ann Smith", booking.get("clientName").getAsString());
        // back home; the next form starts with the sent contact fields
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GadgetListFragment);
        // The popup's second child opens the form again, as in openForm.
        click(((ViewGroup) mActivity.findViewById(R.id.bookingPopup)).getChildAt(1));
        assertEquals("ann@example.com", ((EditText) mActivity.findViewById(R.id.edit_text_email)).getText().toString());
    }

    @Test
    public void emptyNameAndBadEmailAreRefused() {
        openForm();
        // An empty name and an e-mail with no domain must both fail validation.
        fill("", "ann@");
        submit();
        okOf(R.string.please_fix_errors_and_try_again);
        assertNotNull(((EditText) mActivity.findViewById(R.id.edit_text_name)).getError());
        assertNotNull(((EditText) mActivity.findViewById(R.id.edit_text_email)).getError());
        // A refused form stores nothing on the server.
        assertEquals(0, bookings().size());
    }

    @Test
    public void aLocallyKnownBookingMovesTheStartToTheNextFreeSlot() {
        // The slot is taken before the host starts, so the seeded booking lines up with the
        // popup's slot.
        long slot = nextSlot();
        mServer = AppHost.start();
        // booked before the app syncs: 60 minutes from the popup's slot
        bookings().add(booking(slot, slot + 60 * 60));
        openForm();
        fill("Bob", "bob@example.com");
        submit();

        okOf(R.string.booking_next_available_timeslot, slot + 60 * 60);
        okOf(R.string.your_request_has_been_sent);
        assertEquals(slot + 60 * 60, bookings().get(1).getAsJsonObject().get("startAt").getAsLong());
    }

    @Test
    public void theServersNextSlotOfferIsTaken() {
        long slot = nextSlot();
        openForm();
        // booked on the server after the app's sync: the app does not know it
        bookings().add(booking(slot - 30 * 60, slot + 60 * 60));
        fill("Cid", "cid@example.com");
        click(row("Colouring").findViewById(android.R.id.button1));
        submit();

        okOf(R.string.booking_next_available_timeslot, slot + 60 * 60);
        okOf(R.string.your_request_has_been_sent);
        JsonObject taken = bookings().get(1).getAsJsonObject();
        assertEquals(slot + 60 * 60, taken.get("startAt").getAsLong());
        // Colouring is the 60-minute service, so the taken booking ends at slot + 7200.
        assertEquals(slot + 120 * 60, taken.get("endAt").getAsLong());
    }

    /** The popup's slot: the next 30-minute mark from now, in the app's timezone. */
    private static long nextSlot() {
        // Worked example: at 14:47 the minutes are 887, 887 / 30 = 29, and (29 + 1) * 30 = 900
        // gives 15:00. A time exactly on a mark, such as 14:30, also moves to 15:00, and 23:45
        // rolls over to 00:00 the next day.
        ZonedDateTime now = ZonedDateTime.now(PARIS);
        int minutes = now.getHour() * 60 + now.getMinute();
        return now.toLocalDate().atStartOfDay(PARIS).plusMinutes((minutes / 30 + 1) * 30L).toEpochSecond();
    }

    /** The popup is filled when the home screen opens with synced gadgets: the app's second start. */
    private BookingFormEditorFragment openForm() {
        // Keeps a server that a test started earlier to seed bookings.
        if (mServer == null) mServer = AppHost.start();
        // The first launch's activity is dropped; that launch only brings in the synced data.
        home();
        mActivity = home();
        ViewGroup popup = mActivity.findViewById(R.id.bookingPopup);
        assertEquals("Booking", ((TextView) popup.getChildAt(0)).getText().toString());
        click(popup.getChildAt(1));
        Fragment form = mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(form instanceof BookingFormEditorFragment);
        return (BookingFormEditorFragment) form;
    }

    /** Launches the app and waits for its sync to end (it ends asking for the location permission). */
    public static MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Realm realm = Realm.getDefaultInstance();
        int gadgets = AppHost.server().store().gadgets().size();
        // Waits up to 60000 for the local Realm to hold at least as many gadgets as the store and
        // for a permission request to have been made.
        assertTrue(AppHost.waitFor(() -> realm.where(RealmGadget.class).count() >= gadgets
                && shadowOf(home).getLastRequestedPermission() != null, 60000));
        // Closes the Realm instance opened here.
        realm.close();
        return home;
    }

    /** Scrolls the list until a row shows the text; returns that text view. */
    public static View scrollTo(RecyclerView list, String text) {
        // Scrolls one position at a time until the text shows or the positions run out; returns
        // null when it is never found.
        for (int i = 0; find(list, text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.idle();
        }
        return find(list, text);
    }

    private void fill(String name, String email) {
        ((EditText) mActivity.findViewById(R.id.edit_text_name)).setText(name);
        ((EditText) mActivity.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) mActivity.findViewById(R.id.edit_text_phone)).setText("+33 1 23 45 67 89");
        ((EditText) mActivity.findViewById(R.id.edit_text_text)).setText("Window seat");
    }

    private void submit() {
        // The reset clears older dialogs, so okOf's wait sees only dialogs raised by this submit.
        ShadowAlertDialog.reset();
        shadowOf(mActivity).clickMenuItem(R.id.booking_submit);
    }

    /** Waits for the next dialog, checks its message and presses OK. */
    private void okOf(int message, Object... slot) {
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With a slot, the expected message carries it formatted as "dd MMM HH:mm" in Paris time
        // and the default locale, matching what the app shows.
        String text = slot.length == 0 ? mActivity.getString(message) : mActivity.getString(message,
                DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.getDefault()).format(Instant.ofEpochSecond((long) slot[0]).atZone(PARIS)));
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        // Reset before pressing OK, so a dialog opened by that press is the one the next okOf call
        // waits for.
        ShadowAlertDialog.reset();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private JsonArray bookings() {
        return mServer.store().gadget(4).getAsJsonArray("items");
    }

    private static JsonObject booking(long startAt, long endAt) {
        JsonObject booking = new JsonObject();
        // The id is the start time, so seeded bookings with distinct starts get distinct ids.
        booking.addProperty("id", startAt);
        booking.addProperty("startAt", startAt);
        booking.addProperty("endAt", endAt);
        return booking;
    }

    /** The service row of the list showing that name. */
    private View row(String name) {
        RecyclerView list = (RecyclerView) mActivity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The name's grandparent is the service row that holds button1.
        return (View) scrollTo(list, name).getParent().getParent();
    }

    public static View find(View view, String text) {
        // Only shown views match, so rows scrolled off screen do not count as found.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(View view) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here; idling then lets the click's work finish.
        assertTrue(view.performClick());
        AppHost.idle();
    }
}
