/*
 * A single Robolectric test starts the stub backend through AppHost and checks the running
 * AMSApplication in sequence. The API from the app's Dagger component must reach the stub and map
 * a 404 body onto ErrorResponse, and UserToken must keep and then clear a token.
 * AppContentSettings must follow a RealmAppContent written to the default realm, and two
 * notification channels must exist. The realm rows it writes are deleted again before it ends.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.lannoren.appmakerstorenative.dagger.ApiModule;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.LauncherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import retrofit.RetrofitError;
import stubserver.StubServer;

/**
 * The app starts as the manifest declares it: AMSApplication builds the API graph, opens both
 * realms, reads the settings and creates the notification channels.
 */
@RunWith(RobolectricTestRunner.class)
public class AMSApplicationTest {

    @Test
    public void applicationStartsWithApiRealmsSettingsAndChannels() {
        // AppHost.start resets the stub store and empties both realms, so the token and settings
        // checks begin with no data.
        StubServer server = AppHost.start();
        AMSApplication app = (AMSApplication) RuntimeEnvironment.getApplication();

        // The Dagger graph's API talks to api.domain; a server error arrives as an ErrorResponse.
        RetrofitError error = null;
        try {
            // The assertions below expect the stub to have no gadget 987654321, so the call throws
            // RetrofitError instead of returning.
            app.getApiComponent().getApi().getGadget(app.getString(R.string.api_version), app.getString(R.string.api_key), 987654321L);
        } catch (RetrofitError e) {
            error = e;
        }
        assertNotNull(error);
        assertTrue(error.getUrl().startsWith(server.url() + "/api/"));
        assertEquals(404, error.getResponse().getStatus());
        // getBodyAs parses the error body with the API's converter; a message present there shows
        // the server's JSON reached ErrorResponse.
        assertNotNull(((ErrorResponse) error.getBodyAs(ErrorResponse.class)).error.message);

        // The user realm keeps the token across starts.
        assertFalse(UserToken.isAuthorized());
        UserToken.setStaticToken("token-1");
        // init runs as it would at a new start; the token read back afterwards must still be the
        // one set before it.
        UserToken.init();
        assertEquals("token-1", UserToken.getStaticToken());
        UserToken.setStaticToken(null);
        // Setting null and running init again leaves the user unauthorised, so nothing from this
        // check carries into later ones.
        UserToken.init();
        assertFalse(UserToken.isAuthorized());

        // Settings start from defaults and follow the stored app content.
        AppContentSettings settings = AppContentSettings.getInstance();
        assertEquals("", settings.getMobileTheme());
        Realm realm = Realm.getDefaultInstance();
        // insertOrUpdate stores the parsed content, and the settings pick up the change later
        // rather than within this call, hence the waitFor that follows.
        realm.executeTransaction(r -> r.insertOrUpdate(ApiModule.createGson().fromJson(
                "{\"mobileTheme\":\"theme2\",\"backgroundColor\":\"#112233\"}", RealmAppContent.class)));
        // waitFor idles the main looper every 20 ms for up to 30 seconds until the theme read from
        // the settings changes.
        assertTrue(AppHost.waitFor(() -> "theme2".equals(settings.getMobileTheme())));
        // The six-digit colour comes back with full alpha added: "#112233" becomes 0xFF112233.
        assertEquals(0xFF112233, settings.getBackgroundColor());
        // The stored content is deleted and both realm instances are closed, so no rows or open
        // handles reach the next test.
        realm.executeTransaction(r -> r.delete(RealmAppContent.class));
        realm.close();
        RealmUtils.getUserRealm().close();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(LauncherUtils.GADGETS_UPDATE_CHANNEL));
        assertNotNull(nm.getNotificationChannel(LauncherUtils.MUTED_CHANNEL));
    }
}
