/*
 * Hosts a BaseAppFragment subclass in a minimal BaseAppActivity for two tests. The first builds a
 * fragment view holding plain views with the progress, empty and container ids. It then calls
 * startProgress and stopProgress and checks which of them is visible. The second runs a
 * RetrofitSpiceRequest for a missing gadget through the activity's SpiceManager with a
 * BaseErrorRequestListener. It waits on the main looper, then checks the status code, the server's
 * message and the toast that shows it.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The base activity and fragment: progress/empty/content switching, and a failed request shown to
 * the user through the activity's spice manager.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseAppFragmentTest {

    /**
     * The layout is a single FrameLayout with R.id.container, the id the fragment transaction
     * below adds to.
     */
    public static class HostActivity extends BaseAppActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(R.id.container);
            setContentView(root);
        }
    }

    public static class ContentFragment extends BaseAppFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(getContext());
            // Bare views carry the three ids the base fragment switches between; the order they
            // are added only sets their drawing order.
            for (int id : new int[]{android.R.id.progress, android.R.id.empty, R.id.container}) {
                View view = new View(getContext());
                view.setId(id);
                root.addView(view);
            }
            return root;
        }
    }

    static class MissingGadgetRequest extends RetrofitSpiceRequest<RealmGadget, LannorenApi> {
        MissingGadgetRequest() {
            super(RealmGadget.class, LannorenApi.class);
        }

        @Override
        public RealmGadget loadDataFromNetwork() {
            // The test expects the stub to have no gadget 987654321, so this call fails and the
            // listener receives a 404.
            return getService().getGadget("v1", "app-sample", 987654321L);
        }
    }

    @Test
    public void progressEmptyAndContentViewsSwitch() {
        AppHost.start();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ContentFragment fragment = new ContentFragment();
        // commitNow attaches the fragment at once, so getView returns its view on the next line
        // rather than after the looper runs.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        View root = fragment.getView();
        View progress = root.findViewById(android.R.id.progress);
        View empty = root.findViewById(android.R.id.empty);
        View content = root.findViewById(R.id.container);

        // While loading, both content and empty are hidden and the loading flag is set.
        fragment.startProgress();
        assertTrue(fragment.isLoadingEnabled());
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());

        // stopProgress(true) means there is nothing to show: the empty view appears and the
        // content stays hidden.
        fragment.stopProgress(true);
        assertFalse(fragment.isLoadingEnabled());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, content.getVisibility());

        // stopProgress(false) shows the content and hides the other two, progress included.
        fragment.stopProgress(false);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void failedRequestShowsTheServerMessage() {
        AppHost.start();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // One-element arrays let the anonymous listener record results for the test to read, since
        // the captured locals must be effectively final.
        int[] status = {0};
        String[] message = {null};
        boolean[] finished = {false};
        activity.getSpiceManager().execute(new MissingGadgetRequest(), new BaseErrorRequestListener<RealmGadget>(activity) {
            @Override
            public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                status[0] = statusCode;
                message[0] = errorResponse.error.message;
                // Calling super keeps the base listener's handling, which the last assertion shows
                // puts the server's message into a toast.
                super.onRequestFailure(statusCode, errorResponse);
            }

            @Override
            public void onRequestFinished(boolean success) {
                // finished turns true only on a failed request, so a success would leave waitFor
                // to time out and the test to fail.
                finished[0] = !success;
            }
        });
        // waitFor keeps running started services and idling the main looper until the failure has
        // been reported, for up to 30 seconds.
        assertTrue(AppHost.waitFor(() -> finished[0]));
        assertEquals(404, status[0]);
        assertEquals(message[0], ShadowToast.getTextOfLatestToast());
    }
}
