package com.lannoren.appmakerstorenative.fragments.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannoren.appmakerstorenative.AppHost;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ShowUserActivity;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.fragments.MyDeliveryLocationsFragment;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;
import stubserver.StubServer;

/**
 * Jobs J10-J15 from the home screen against the stub server, and the checks the forms make.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = AppHost.start();
    }

    // ---- helpers: the system's part of starting activities for a result

    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> Realm.getDefaultInstance().where(RealmGadget.class).count() > 0);
        return main;
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static <T extends Activity> T next(Activity caller, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode & 0xffff);
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        AppHost.idle();
        mLastIntent = started.intent;
        return activity;
    }

    private static Intent mLastIntent;

    /** Waits for the child to finish and hands its result to the caller. */
    private static void finish(Activity caller, Intent startIntent, Activity child) {
        assertTrue(AppHost.waitFor(child::isFinishing));
        shadowOf(caller).receiveResult(startIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void type(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private static CharSequence error(Activity activity, int id) {
        return ((MaterialEditText) activity.findViewById(id)).getError();
    }

    private static boolean profileItemVisible(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_profile).isVisible();
    }

    private static boolean toastSaid(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private Map<String, String> codes(String kind) {
        return mServer.store().state("login." + kind, HashMap::new);
    }

    private Activity openLogin(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        return next(main, ShowUserActivity.class, 10);
    }

    private void logIn(Activity login, String name, String password) {
        type(login, R.id.edit_text_login, name);
        type(login, R.id.edit_text_password, password);
        click(login, R.id.button_login);
    }

    private Activity loggedInProfile(MainActivity main) {
        Activity login = openLogin(main);
        logIn(login, "anna", "secret1");
        finish(main, mLastIntent, login);
        assertTrue(profileItemVisible(main));
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        return next(main, ShowUserActivity.class, 11);
    }

    private static int userCount() {
        Realm realm = RealmUtils.getUserRealm();
        long count = realm.where(RealmUser.class).count() + realm.where(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class).count();
        realm.close();
        return (int) count;
    }

    // ---- J10 log in and sign up; logout clears both realms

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
        click(login, R.id.button_submit);

        finish(main, loginIntent, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("bob", RealmUser.getUser().getLogin());
        assertTrue(profileItemVisible(main));

        // log out from the profile menu: both realms are cleared, the profile item hides
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        Activity profile = next(main, ShowUserActivity.class, 11);
        Intent profileIntent = mLastIntent;
        shadowOf(profile).clickMenuItem(R.id.menu_item_user_logout);
        finish(main, profileIntent, profile);
        assertFalse(UserToken.isAuthorized());
        assertEquals(0, userCount());
        assertFalse(profileItemVisible(main));

        // log in again, a wrong password first
        login = openLogin(main);
        logIn(login, "bob", "wrong");
        assertTrue(AppHost.waitFor(() -> toastSaid("Wrong login or password")));
        logIn(login, "bob", "pw1");
        finish(main, mLastIntent, login);
        assertTrue(UserToken.isAuthorized());
        assertTrue(profileItemVisible(main));
    }
}
