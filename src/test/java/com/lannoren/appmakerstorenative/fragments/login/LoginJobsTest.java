/*
 * Drives the log-in, sign-up, profile and account screens through Robolectric against the stub
 * server, with helpers that play the system's part in results. launch builds an activity up to
 * resumed and records its controller in CONTROLLERS. next waits for the caller to start an
 * activity for a result, checks its class and request code, stops the caller, launches the child
 * from that intent and leaves the intent in mLastIntent. finish waits for the child to finish,
 * hands its result back to the caller and brings the caller back to resumed. Tests act on a
 * child's views between next and finish, and read server-side state through codes and
 * store().state.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannoren.appmakerstorenative.AppHost;
import com.lannoren.appmakerstorenative.BaseAppActivity;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ShowUserActivity;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmIssuance;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.fragments.MyDeliveryLocationsFragment;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.octo.android.robospice.SpiceManager;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import io.realm.Realm;
import stubserver.StubServer;

/**
 * Log-in, profile and account jobs from the home screen against the stub server, and the checks the forms make.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Set in setUp before each test; its store holds the app JSON and the state maps (codes,
     * passwords, users) that tests change and read.
     */
    private StubServer mServer;

    /**
     * Controller of each activity built by launch, keyed by the activity, so next and finish can
     * drive a caller's lifecycle later.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    @Before
    public void setUp() {
        mServer = AppHost.start();
    }

    // ---- helpers: the system's part of starting activities for a result

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume; the idle then runs work
        // posted during those steps.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        AppHost.idle();
        return controller.get();
    }

    private MainActivity home() {
        MainActivity main = launch(MainActivity.class, null);
        // Waits until the start sync has stored at least one gadget, so the home screen has
        // content before a test acts on it.
        assertTrue(AppHost.waitFor(() -> gadgetCount() > 0));
        return main;
    }

    private static long gadgetCount() {
        // Uses a separate default instance that is closed after counting, so each poll reads the
        // current data.
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(RealmGadget.class).count();
        realm.close();
        return count;
    }

    /**
     * The fragment now in R.id.container, which changes as the user moves between screens.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns the child started for a result by caller, once its class and request code match.
     */
    private static <T extends Activity> T next(Activity caller, Class<T> type, int requestCode) {
        // permission requests are started for a result too: skip them
        assertTrue(AppHost.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
            // An intent without a component is removed from the queue so the next poll sees the
            // following one; the lambda stays false until an intent with a component is at the
            // head.
            if (next != null && next.intent.getComponent() == null) shadowOf(caller).getNextStartedActivityForResult();
            return next != null && next.intent.getComponent() != null;
        }));
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Requests started from a support fragment carry the fragment's index in the upper 16
        // bits, so only the low 16 bits are compared with the screen's request code.
        assertEquals(requestCode, started.requestCode & 0xffff);
        // The caller is paused and stopped, as when a child covers it; finish brings it back.
        CONTROLLERS.get(caller).pause().stop();
        // Kept so a test can give the start intent to finish after next returns.
        mLastIntent = started.intent;
        return launch(type, started.intent);
    }

    /**
     * Start intent of the last child launched by next; each call of next overwrites it, so tests
     * copy it before opening another child.
     */
    private static Intent mLastIntent;

    /** Waits for the child to finish and hands its result to the caller. */
    private static void finish(Activity caller, Intent startIntent, Activity child) {
        // The child must finish by itself; its result code and data then reach the caller's
        // onActivityResult, matched to the request through the original start intent.
        assertTrue(AppHost.waitFor(child::isFinishing));
        shadowOf(caller).receiveResult(startIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ActivityController<?> controller = CONTROLLERS.get(caller);
        // From CREATED the caller is started and then resumed, from STARTED it is only resumed,
        // and a caller that is already resumed is left as it is.
        Lifecycle.State state = ((FragmentActivity) caller).getLifecycle().getCurrentState();
        if (state == Lifecycle.State.CREATED) controller.start();
        if (state != Lifecycle.State.RESUMED) controller.resume();
        AppHost.idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void type(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so that posted work and request callbacks run before the next step.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Null while the field passes its check; otherwise the message the form set.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((MaterialEditText) activity.findViewById(id)).getError();
    }

    /**
     * In these tests this item is visible only while a user is logged in.
     */
    private static boolean profileItemVisible(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_profile).isVisible();
    }

    /**
     * Only the latest toast is compared, so a stale earlier toast cannot satisfy a check.
     */
    private static boolean toastSaid(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The stub server's map for "login." plus the kind (confirm, reset, captcha), created empty on
     * first use; phone codes are keyed by the full number, for example "+15550100".
     */
    private Map<String, String> codes(String kind) {
        return mServer.store().state("login." + kind, HashMap::new);
    }

    /**
     * Request code 10 is the log-in screen opened from the profile item while logged out; once
     * logged in the same item uses 11.
     */
    private Activity openLogin(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        return next(main, ShowUserActivity.class, 10);
    }

    private void logIn(Activity login, String name, String password) {
        type(login, R.id.edit_text_login, name);
        type(login, R.id.edit_text_password, password);
        click(login, R.id.button_login);
    }

    /**
     * Logs in as anna, returns the result to main, then opens the profile screen with request code
     * 11.
     */
    private Activity loggedInProfile(MainActivity main) {
        Activity login = openLogin(main);
        logIn(login, "anna", "secret1");
        finish(main, mLastIntent, login);
        assertTrue(profileItemVisible(main));
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        return next(main, ShowUserActivity.class, 11);
    }

    /** The activity's requests have all been answered and handled. */
    private static boolean requestsDone(Activity activity) {
        // Requests waiting to launch plus those still in flight; only a sum of zero counts as
        // done.
        SpiceManager spiceManager = ((BaseAppActivity) activity).getSpiceManager();
        return spiceManager.getRequestToLaunchCount() + spiceManager.getPendingRequestCount() == 0;
    }

    private static int userCount() {
        // Counts users and tokens together, so a zero shows that logout removed both.
        Realm realm = RealmUtils.getUserRealm();
        long count = realm.where(RealmUser.class).count() + realm.where(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class).count();
        realm.close();
        return (int) count;
    }

    // ---- log in and sign up; logout clears both realms

    @Test
    public void signUpLogOutAndLogIn() {
        MainActivity main = home();
        assertFalse(profileItemVisible(main));

        Activity login = openLogin(main);
        Intent loginIntent = mLastIntent;
        click(login, R.id.button_sign_up);
        type(login, R.id.edit_text_login, "bob");
        type(login, R.id.edit_text_email, "bob@mail");
        type(login, R.id.edit_text_password, "pw1");
        type(login, R.id.edit_text_confirm_password, "pw2");
        click(login, R.id.button_submit);
        assertEquals(login.getString(R.string.formvalidations_not_email), error(login, R.id.edit_text_email).toString());
        type(login, R.id.edit_text_email, "");
        click(login, R.id.button_submit);
        assertEquals(login.getString(R.string.formvalidations_empty), error(login, R.id.edit_text_email).toString());
        type(login, R.id.edit_text_email, "bob@mail.test");
        click(login, R.id.button_submit);
        assertTrue(toastSaid(login.getString(R.string.passwords_do_not_match)));
        type(login, R.id.edit_text_confirm_password, "pw1");
        // The confirmation now matches, so sign-up goes to the server and the screen finishes with
        // RESULT_OK.
        click(login, R.id.button_submit);

        finish(main, loginIntent, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("bob", RealmUser.getUser().getLogin());
        assertTrue(profileItemVisible(main));

        // log out from the profile menu: both realms are cleared, the profile item hides
        Realm content = Realm.getDefaultInstance();
        // A stored issuance in the content realm shows that logout clears that realm too, not only
        // the user realm.
        content.executeTransaction(r -> r.copyToRealm(new RealmIssuance()));
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        Activity profile = next(main, ShowUserActivity.class, 11);
        Intent profileIntent = mLastIntent;
        // Logout from the profile menu finishes the profile screen, whose result finish hands back
        // to main.
        shadowOf(profile).clickMenuItem(R.id.menu_item_user_logout);
        finish(main, profileIntent, profile);
        assertFalse(UserToken.isAuthorized());
        assertEquals(0, userCount());
        assertEquals(0, content.where(RealmIssuance.class).count());
        content.close();
        assertFalse(profileItemVisible(main));

        // log in again, a wrong password first
        login = openLogin(main);
        logIn(login, "bob", "wrong");
        // The wrong-password text comes back from the server, so the test waits for it rather than
        // checking at once.
        assertTrue(AppHost.waitFor(() -> toastSaid("Wrong login or password")));
        logIn(login, "bob", "pw1");
        finish(main, mLastIntent, login);
        assertTrue(UserToken.isAuthorized());
        assertTrue(profileItemVisible(main));
    }

    /**
     * The appStatus object in the stored app JSON; tests change it before home() so that the start
     * sync reads it.
     */
    private JsonObject appStatus() {
        return mServer.store().app.getAsJsonObject("appStatus");
    }

    /**
     * Settings object of the first gadget keyed take_away, returned for editing in place.
     */
    private JsonObject takeAwaySettings() {
        for (com.google.gson.JsonElement g : mServer.store().gadgets()) {
            if ("take_away".equals(g.getAsJsonObject().get("key").getAsString())) {
                return g.getAsJsonObject().getAsJsonObject("settings");
            }
        }
        throw new AssertionError("no take_away gadget");
    }

    // ---- phone confirmation when the server asks for it

    @Test
    public void unconfirmedPhoneIsConfirmedWithCode() {
        // The first stored user's phone is marked unconfirmed, so log-in succeeds but the next
        // home start opens phone confirmation.
        mServer.store().app.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("phoneConfirmed", false);
        MainActivity main = home();
        Activity login = openLogin(main);
        logIn(login, "anna", "secret1");
        finish(main, mLastIntent, login);

        // the next start asks for the phone
        MainActivity again = home();
        Activity confirm = next(again, GadgetActivity.class, PhoneConfirmFragment.REQUEST_CODE);
        Intent confirmIntent = mLastIntent;
        // The prefilled country code "+1" and the typed number form the key "+15550100" under
        // which the server stores the code.
        assertEquals("+1", ((TextView) confirm.findViewById(R.id.tvPhoneCode)).getText().toString());
        type(confirm, R.id.etPhone, "5550100");
        click(confirm, R.id.btnSendCode);
        assertTrue(AppHost.waitFor(() -> confirm.findViewById(R.id.etCode).getVisibility() == View.VISIBLE));
        type(confirm, R.id.etCode, "123");
        click(confirm, R.id.btnContinue);
        // "123" has three digits, under the minimum of four, so the form rejects it.
        assertEquals(confirm.getString(R.string.formvalidations_length_min, 4), error(confirm, R.id.etCode).toString());
        type(confirm, R.id.etCode, codes("confirm").get("+15550100"));
        click(confirm, R.id.btnContinue);
        finish(again, confirmIntent, confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(UserToken.isAuthorized());
    }

    // ---- restore a password by phone code

    @Test
    public void passwordRestoredByPhoneCodeLogsIn() {
        MainActivity main = home();
        Activity login = openLogin(main);
        Intent loginIntent = mLastIntent;
        click(login, R.id.button_forgot_password);
        // The restore screen is started by the log-in activity, not by main, so its result goes
        // back to log-in.
        Activity restore = next(login, GadgetActivity.class, RestorePasswordByPhoneFragment.REQUEST_CODE);
        Intent restoreIntent = mLastIntent;
        type(restore, R.id.etPhone, "5550100");
        click(restore, R.id.btnSendCode);
        assertTrue(AppHost.waitFor(() -> restore.findViewById(R.id.etCode).getVisibility() == View.VISIBLE));
        String code = codes("reset").get("+15550100");
        type(restore, R.id.etCode, "123");
        type(restore, R.id.etPassword, "newpw");
        type(restore, R.id.etConfirmPassword, "other");
        click(restore, R.id.btnContinue);
        // With a short code and mismatched passwords the password toast comes first; the
        // code-length error shows only once the passwords match.
        assertTrue(toastSaid(restore.getString(R.string.passwords_do_not_match)));
        type(restore, R.id.etConfirmPassword, "newpw");
        click(restore, R.id.btnContinue);
        assertEquals(restore.getString(R.string.formvalidations_length_min, 4), error(restore, R.id.etCode).toString());
        // A four-digit code that is sure to differ from the issued one, so the server answers
        // "Wrong code".
        type(restore, R.id.etCode, code.equals("0000") ? "1111" : "0000");
        click(restore, R.id.btnContinue);
        assertTrue(AppHost.waitFor(() -> toastSaid("Wrong code")));
        type(restore, R.id.etCode, code);
        click(restore, R.id.btnContinue);

        // the login screen logs in with the phone and the new password
        finish(login, restoreIntent, restore);
        finish(main, loginIntent, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("anna", RealmUser.getUser().getLogin());
    }

    // ---- request access to a protected app

    @Test
    public void accessRequestNeedsTheCaptchaText() {
        // With protection on, the log-in screen offers the request-access dialog checked below.
        appStatus().addProperty("protection", true);
        MainActivity main = home();
        FragmentActivity login = (FragmentActivity) openLogin(main);
        click(login, R.id.button_request_access);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("request_access");
        View view = dialog.getView();
        // Waits until the server has issued exactly one captcha, whose text is then typed.
        assertTrue(AppHost.waitFor(() -> codes("captcha").size() == 1));
        String text = codes("captcha").values().iterator().next();

        type(view, R.id.edit_text_email, "guest");
        type(view, R.id.edit_text_captcha, text);
        view.findViewById(R.id.button_continue).performClick();
        assertEquals(login.getString(R.string.formvalidations_not_email),
                ((MaterialEditText) view.findViewById(R.id.edit_text_email)).getError().toString());
        type(view, R.id.edit_text_email, "guest@mail.test");
        // Appending a 9 makes the captcha text wrong for certain while the email is now valid.
        type(view, R.id.edit_text_captcha, text + "9");
        view.findViewById(R.id.button_continue).performClick();
        assertTrue(AppHost.waitFor(() -> toastSaid("The captcha text is wrong")));

        type(view, R.id.edit_text_captcha, text);
        view.findViewById(R.id.button_continue).performClick();
        assertTrue(AppHost.waitFor(() -> toastSaid(login.getString(R.string.permissions_request_success))));
        // A successful request removes the dialog, and the server records the email.
        assertFalse(dialog.isAdded());
        assertEquals("guest@mail.test", mServer.store().<java.util.List<String>>state("login.accessRequests", null).get(0));
    }

    // ---- show and edit the profile; change the password

    @Test
    public void profileShownEditedAndPasswordChanged() {
        // endUserFields sets which fields the profile shows; email is obligatory here.
        appStatus().add("endUserFields", new JsonParser().parse(
                "[{\"key\":\"login\"},{\"key\":\"email\",\"obligatory\":true},{\"key\":\"city\"}]"));
        MainActivity main = home();
        FragmentActivity profile = (FragmentActivity) loggedInProfile(main);
        RecyclerView menu = (RecyclerView) shown(profile).getView();
        // The first row of the profile menu opens the profile view.
        menu.getChildAt(0).performClick();
        AppHost.idle();
        assertTrue(shown(profile) instanceof LoginShowProfile);
        assertEquals("anna", ((TextView) profile.findViewById(R.id.text_view_login)).getText().toString());

        click(profile, R.id.button_edit);
        type(profile, R.id.edit_text_email, "anna@");
        click(profile, R.id.button_submit);
        assertEquals(profile.getString(R.string.formvalidations_not_email), error(profile, R.id.edit_text_email).toString());
        type(profile, R.id.edit_text_email, "anna@mail.test");
        type(profile, R.id.edit_text_city, "Shelbyville");
        click(profile, R.id.button_submit);
        assertTrue(AppHost.waitFor(() -> shown(profile) instanceof LoginShowProfile));
        assertEquals("Shelbyville", ((TextView) profile.findViewById(R.id.text_view_city)).getText().toString());
        assertEquals("Shelbyville", RealmUser.getUser().getCity());

        click(profile, R.id.button_change);
        View dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(LoginShowProfile.LOGIN)).getView();
        type(dialog, R.id.edit_text_old_password, "secret1");
        type(dialog, R.id.edit_text_password, "secret2");
        type(dialog, R.id.edit_text_confirm_password, "secret3");
        dialog.findViewById(R.id.button_submit).performClick();
        assertTrue(toastSaid(profile.getString(R.string.passwords_do_not_match)));
        type(dialog, R.id.edit_text_confirm_password, "secret2");
        dialog.findViewById(R.id.button_submit).performClick();
        assertTrue(AppHost.waitFor(() -> toastSaid(profile.getString(R.string.login_password_changed))));
        // The server keeps passwords by user id, and anna is user 1 in this data.
        assertEquals("secret2", mServer.store().<Map<Long, String>>state("login.passwords", HashMap::new).get(1L));
    }

    /** A device with Persian digits and no countries stored: an avatar is picked, then a second pick is cancelled. */
    @Test
    @Config(qualifiers = "fa")
    public void profileEditSendsThePickedAvatarAndALatinBirthdateWithoutCountries() throws Exception {
        // Only avatar, birthdate and country fields are shown, and an empty country list is
        // stored.
        appStatus().add("endUserFields", new JsonParser().parse("[{\"key\":\"avatar\"},{\"key\":\"birthdate\"},{\"key\":\"country_id\"}]"));
        mServer.store().app.add("countries", new JsonArray());
        FragmentActivity profile = (FragmentActivity) loggedInProfile(home());
        ((RecyclerView) shown(profile).getView()).getChildAt(0).performClick();
        AppHost.idle();
        click(profile, R.id.button_edit);
        assertTrue(AppHost.waitFor(() -> requestsDone(profile)));
        ((DatePicker) profile.findViewById(R.id.date_picker_birthdate)).updateDate(1990, 2, 3);
        File png = new File(profile.getCacheDir(), "me.png");
        // A 600 by 600 RGB PNG in the cache directory serves as the picked picture.
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        pickAvatar(profile, new Intent().setData(Uri.fromFile(png)));
        // The cancelled second pick must leave the first picture in place, since the avatar is
        // still sent.
        pickAvatar(profile, null);

        click(profile, R.id.button_submit);
        assertTrue(AppHost.waitFor(() -> shown(profile) instanceof LoginShowProfile));
        JsonObject anna = mServer.store().<java.util.List<JsonObject>>state("login.users", null).get(0);
        // DatePicker months count from zero, so the month value 2 set above is March; the date is
        // sent with Latin digits even under the fa locale.
        assertEquals("1990-03-03", anna.get("birthdate").getAsString());
        assertTrue(anna.has("avatar"));
    }

    /** Taps the avatar button and the gallery; the gallery answers with the picture, or is cancelled (null). */
    private static void pickAvatar(FragmentActivity profile, Intent picked) {
        click(profile, R.id.button_edit_text_add_avatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the chooser dialog starts the gallery for a result, whose answer is delivered
        // straight back with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // A null intent stands for a cancel: RESULT_CANCELED with no data.
        shadowOf(profile).receiveResult(pick.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        AppHost.idle();
    }

    // ---- profile menu: delivery addresses, points, logout of a protected app

    @Test
    public void profileMenuDeliveryPointsAndProtectedLogout() {
        appStatus().addProperty("protection", true);
        JsonObject settings = takeAwaySettings();
        // The take_away gadget gets a points setting, so the profile menu gains a third row for
        // points.
        settings.addProperty("pointsReward", 1);
        settings.addProperty("amountForPoints", 10);
        settings.add("settingsObligatoryFields", new JsonParser().parse("{\"order\":[\"delivery_type\"]}"));
        MainActivity main = home();
        FragmentActivity profile = (FragmentActivity) loggedInProfile(main);
        Intent profileIntent = mLastIntent;
        RecyclerView menu = (RecyclerView) shown(profile).getView();
        // The third row appears once the points are known, with the user's 150 points in its
        // title.
        assertTrue(AppHost.waitFor(() -> menu.getAdapter().getItemCount() == 3));
        assertEquals(profile.getString(R.string.my_points) + " (150)",
                ((TextView) menu.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        menu.getChildAt(1).performClick();
        AppHost.idle();
        assertTrue(shown(profile) instanceof MyDeliveryLocationsFragment);
        // An empty address is rejected with the empty-field error before anything is sent.
        click(profile, R.id.button_add);
        assertEquals(profile.getString(R.string.formvalidations_empty), error(profile, R.id.edit_text_address).toString());
        type(profile, R.id.edit_text_address, "1 Main St");
        click(profile, R.id.button_add);
        ListView locations = profile.findViewById(R.id.list_view_locations);
        assertTrue(AppHost.waitFor(() -> locations.getAdapter().getCount() == 1));
        assertEquals("1 Main St", locations.getAdapter().getItem(0));

        profile.onBackPressed();
        AppHost.idle();
        RecyclerView menuAgain = (RecyclerView) shown(profile).getView();
        // the delivery item follows the count the server now gives
        String oneAddress = profile.getString(R.string.you_have_delivery_addresses, 1);
        // Back on the menu, the delivery row's subtitle is refreshed with the count of one
        // address.
        assertTrue(AppHost.waitFor(() -> oneAddress.contentEquals(((TextView) menuAgain.getChildAt(1).findViewById(android.R.id.text2)).getText())));
        menuAgain.getChildAt(2).performClick();
        AppHost.idle();
        ListView points = (ListView) shown(profile).getView();
        assertEquals("Take-away: 150", points.getAdapter().getItem(0));
        // the server holds the profile refresh of the menu's next resume until the user has logged out
        assertTrue(AppHost.waitFor(() -> requestsDone(profile)));
        // The gate starts with no permits, so the server's profile request blocks on it;
        // hasQueuedThreads confirms the request is waiting.
        Semaphore gate = mServer.store().state("login.profileGate", () -> new Semaphore(0));
        profile.onBackPressed();
        assertTrue(AppHost.waitFor(gate::hasQueuedThreads));

        // Logout and finish happen while the refresh is still held; releasing the gate then lets
        // the late response arrive after logout, and the checks below show that it brings back no
        // user.
        shadowOf(profile).clickMenuItem(R.id.menu_item_user_logout);
        finish(main, profileIntent, profile);
        gate.release();
        assertTrue(AppHost.waitFor(() -> requestsDone(profile)));
        assertFalse(UserToken.isAuthorized());
        assertEquals(0, userCount());
        // With protection on, main shows the log-in fragment once no user is logged in.
        assertTrue(shown(main) instanceof LoginFragment);
    }
}
