/*
 * Drives the contact-form gadget end to end in Robolectric, from the home list through filling,
 * validating and sending the form, against a stub server whose stored submissions the tests read
 * back. openForm starts the stub server only once per test and reopens the gadget over the same
 * store, so a second send lands beside the first. field finds a shown field by its header title
 * and returns null for a hidden one, which lets the conditional-field checks assert visibility
 * directly. select and pickPhoto play the drop-down tap and the gallery round trip. send and okOf
 * pair up: the dialog shadow is reset before each send so the wait sees only the new result
 * dialog.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor;

import static com.lannoren.appmakerstorenative.gadgets.booking.BookingFormEditorTest.click;
import static com.lannoren.appmakerstorenative.gadgets.booking.BookingFormEditorTest.find;
import static com.lannoren.appmakerstorenative.gadgets.booking.BookingFormEditorTest.home;
import static com.lannoren.appmakerstorenative.gadgets.booking.BookingFormEditorTest.scrollTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.lannoren.appmakerstorenative.AppHost;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.utils.CustomDatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import stubserver.BookingRoutes;
import stubserver.StubServer;

/**
 * The form editor gadget (5) opened from the home list: name (mandatory), sender e-mail, topic
 * (select), "what went wrong" (shown when the topic is a complaint), extras (multiselect), visit
 * date (hidden unless the topic is a reservation), cake text (shown for a reservation with a
 * cake), photo and place.
 */
@RunWith(RobolectricTestRunner.class)
public class FormEditorMainFragmentTest {

    /**
     * Created by the first openForm of a test and kept, so the reopened form talks to the same
     * store and forms() sees both sends.
     */
    private StubServer mServer;
    /**
     * The gadget activity opened last; openForm replaces it when the form is reopened.
     */
    private Activity mActivity;

    @Test
    public void everyKindOfFieldIsSentAndKeptValuesComeBack() throws Exception {
        openForm();
        // Field ids map to header titles through titles(), so each id used here must have an entry
        // there.
        input(51, "Ann Smith");
        input(52, "ann@example.com");
        select("Table reservation");
        // The extras field has no title entry, so its "Birthday cake" option is found by its text
        // on the whole window.
        click(find(root(), "Birthday cake"));
        input(57, "Happy birthday");
        ((CustomDatePicker) field(56).findViewById(R.id.date_picker)).updateDate(2027, 4, 20);
        ((Spinner) field(59).findViewById(R.id.spinner)).setSelection(2);
        // Runs the gallery round trip, which also asserts that the picked file's path is shown.
        pickPhoto();
        send();
        // Sending succeeded only if the success dialog appears; confirming it dismisses the dialog
        // before the submission is read back.
        okOf(R.string.data_sent_successfully);

        // The first submission stored for gadget 5, keyed by form parameter names such as
        // field[51].
        Map<String, String> sent = forms().get(0);
        assertEquals("Ann Smith", sent.get("field[51]"));
        // The topic is sent as an id string, not the "Table reservation" label the user picked.
        assertEquals("533", sent.get("field[53]"));
        assertEquals("552", sent.get("field[55]"));
        // The picker counts months from zero, so month index 4 is sent as month 5 in
        // day.month.year order.
        assertEquals("20.5.2027", sent.get("field[56]"));
        assertEquals("Happy birthday", sent.get("field[57]"));
        // The place spinner sends two parameters, the title and the id of the chosen entry.
        assertEquals("Harbour", sent.get("field[59][title]"));
        assertEquals("592", sent.get("field[59][id]"));
        // Only checks that some photo value went up, not its content.
        assertFalse(sent.get("field[58]").isEmpty());
        // The "what went wrong" field is hidden unless the topic is a complaint, and a hidden
        // field is not sent at all.
        assertFalse(sent.containsKey("field[54]"));

        // reopened: kept fields come back, with the fields that depend on them
        mActivity.finish();
        // Rebuilt over the same server and local store, so any kept values are loaded again.
        openForm();
        // With a null value input only reads the field, leaving it unchanged.
        assertEquals("Ann Smith", input(51, null));
        assertEquals("Table reservation", ((AutoCompleteTextView) field(53).findViewById(R.id.autoCompleteTextView)).getText().toString());
        assertTrue(((CheckBox) find(root(), "Birthday cake")).isChecked());
        // The cake text is not among the kept values: its field is shown again because topic and
        // cake are kept, but it comes back empty.
        assertEquals("", input(57, null));
        assertEquals(20, ((CustomDatePicker) field(56).findViewById(R.id.date_picker)).getDayOfMonth());
        assertEquals(2, ((Spinner) field(59).findViewById(R.id.spinner)).getSelectedItemPosition());
        // sent again untouched: the kept topic shown is the topic sent
        send();
        okOf(R.string.data_sent_successfully);
        // The second submission carries the same topic id as the first, so the restored label maps
        // back to the right option.
        assertEquals("533", forms().get(1).get("field[53]"));
    }

    @Test
    public void mandatoryAndEmailFieldsStopTheSend() {
        openForm();
        // Fails the e-mail check, while the mandatory name is left empty.
        input(52, "ann@");
        send();
        // A failed check ends in the "fix errors" dialog instead of the success one.
        okOf(R.string.please_fix_errors_and_try_again);
        assertEquals(mActivity.getString(R.string.form_editor_check_mandatory), text(51).getError().toString());
        assertEquals(mActivity.getString(R.string.formvalidations_not_email), text(52).getError().toString());
        // Neither error lets the form reach the server.
        assertTrue(forms().isEmpty());
    }

    @Test
    public void conditionalFieldsFollowTheChoices() {
        openForm();
        // nothing chosen: "is" rules fail, the "is not" rule hides the date
        assertNull(field(54));
        assertNull(field(56));
        assertNull(field(57));
        // A reservation shows the visit date but not yet the cake text.
        select("Table reservation");
        assertNull(field(54));
        assertNotNull(field(56));
        assertNull(field(57));
        // "all": reservation and cake
        click(find(root(), "Birthday cake"));
        assertNotNull(field(57));
        // Unticking the cake option hides the cake text again.
        click(find(root(), "Birthday cake"));
        assertNull(field(57));
        // Switching to a complaint shows its field and hides the date again, since that date is
        // shown only for a reservation.
        select("Complaint");
        assertNotNull(field(54));
        assertNull(field(56));
    }

    private void openForm() {
        if (mServer == null) mServer = AppHost.start();
        MainActivity home = home();
        // The gadget row is brought into view in the home list and tapped, which only records the
        // start intent.
        click(scrollTo(home.findViewById(R.id.rvGadgets), "Contact form"));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GadgetActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities, so the captured intent is built into a
        // GadgetActivity here.
        mActivity = Robolectric.buildActivity(GadgetActivity.class, started).setup().get();
        AppHost.idle();
        // The name field is always shown, so its presence shows the form has been built.
        assertNotNull(field(51));
    }

    private View root() {
        return mActivity.getWindow().getDecorView();
    }

    /** The shown view of the field with that title id, or null when it is hidden. */
    private View field(long id) {
        // Shown fields are children of this layout; a hidden field has no child here.
        LinearLayout fields = mActivity.findViewById(R.id.linear_layout);
        // Unknown ids, such as 55 for the extras, give a null title and make the loop below throw.
        String title = titles().get(id);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View header = fields.getChildAt(i).findViewById(R.id.header);
            // getText returns a CharSequence, hence contentEquals rather than equals.
            if (title.contentEquals(((android.widget.TextView) header).getText())) return fields.getChildAt(i);
        }
        return null;
    }

    private static Map<Long, String> titles() {
        // Only these eight fields are looked up by title; the extras and the unlisted ids have no
        // entry.
        return Map.of(51L, "Name", 52L, "E-mail", 53L, "Topic", 54L, "What went wrong?", 56L,
                "Date of the visit", 57L, "Text on the cake", 58L, "Photo", 59L, "Where are you?");
    }

    private EditText text(long id) {
        return field(id).findViewById(R.id.edit_text_input);
    }

    private String input(long id, String value) {
        // A null value skips the write, so the same helper serves for reading back.
        if (value != null) text(id).setText(value);
        return text(id).getText().toString();
    }

    /** Opens the topic's drop-down and taps the option's row. */
    private void select(String option) {
        click(field(53).findViewById(R.id.autoCompleteTextView));
        // The drop-down is a list popup; the latest one is the list just opened by the click.
        ListView options = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        int position = options.getPositionForView(find(options, option));
        // Passes the row view, its position and its id, the same arguments a real tap hands the
        // item click listener.
        options.performItemClick(find(options, option), position, options.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** Photo from the gallery: a picture file handed back as the picker's result. */
    private void pickPhoto() throws Exception {
        click(field(58).findViewById(R.id.button));
        // The photo button opens a support-library dialog listing picture sources.
        ListView sources = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second source is chosen; its start-for-result intent is answered below.
        sources.performItemClick(null, 1, 1);
        AppHost.idle();
        File picture = new File(mActivity.getCacheDir(), "dish.png");
        // The file is written before the result is delivered, so the app finds a readable image at
        // the returned Uri.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Hands the file Uri back as the picker's successful result to the activity that asked for
        // it.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHost.idle();
        assertEquals(picture.getPath(), ((android.widget.TextView) field(58).findViewById(R.id.text_view_path)).getText().toString());
    }

    private void send() {
        // Clears the last dialog so okOf waits for the dialog this send produces, not one left
        // over from an earlier step.
        ShadowAlertDialog.reset();
        click(mActivity.findViewById(R.id.button_send));
    }

    private void okOf(int message) {
        // waitFor is given a limit of 30000 and must report that a dialog appeared.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(message), shadowOf(dialog).getMessage().toString());
        // Confirms the dialog so later steps act on the form again.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private List<Map<String, String>> forms() {
        // The stub server's submissions per gadget id, created empty if nothing was stored yet.
        Map<Long, List<Map<String, String>>> forms = mServer.store().state(BookingRoutes.FORMS, java.util.concurrent.ConcurrentHashMap::new);
        // Gadget 5 is the form editor; with no submission the list is empty rather than null.
        return forms.getOrDefault(5L, List.of());
    }
}
