/*
 * Runs MediaStreamingService directly under Robolectric, with ShadowMediaPlayer media info
 * registered for the stream URL. The tests check the foreground notification's text and actions as
 * the player loads, plays, pauses, resumes and stops. startService creates a new service and feeds
 * it a play intent; each call replaces mService and mShadow. tap takes the intent saved in a
 * notification action's PendingIntent, delivers it through onStartCommand and then idles the main
 * looper, so the resulting state change is applied before the next assertion.
 */
package com.lannoren.appmakerstorenative.gadgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.lannoren.appmakerstorenative.AppHost;
import com.lannoren.appmakerstorenative.gadgets.radio.MediaStreamingService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio service plays the stream of the radio gadget's setting and follows the buttons of
 * its foreground notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    private MediaStreamingService mService;
    private ShadowService mShadow;

    private void startService(String url) {
        Application app = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(MediaStreamingService.class).create().get();
        mShadow = shadowOf(mService);
        // Start id 1 is the first command; intents delivered later use id 2.
        mService.onStartCommand(MediaStreamingService.getPlayIntent(app, url, "Radio"), 0, 1);
    }

    private Notification notification() {
        return mShadow.getLastForegroundNotification();
    }

    private void tap(Notification.Action action) {
        // Delivers the action's saved intent directly, as the system would when the notification
        // button is tapped.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        mService.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamLoadsPlaysPausesResumesAndStopsFromTheNotification() {
        String url = AppHost.server().store().gadget(9).getAsJsonObject("settings").get("streamUrl").getAsString();
        // MediaInfo gives a duration of 60000 and a preparation delay of 10, so the player becomes
        // prepared only after 10 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        startService(url);

        assertEquals("Loading…", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While loading, the notification offers no actions; a null actions array counts as zero.
        assertEquals(0, notification().actions == null ? 0 : notification().actions.length);

        // Idling 10 ms completes the preparation, so the notification turns to Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("Playing", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", notification().actions[0].title.toString());

        tap(notification().actions[0]);
        assertEquals("Paused", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Play", notification().actions[0].title.toString());

        tap(notification().actions[0]);
        assertEquals("Playing", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Action 0 toggles pause and play; action 1 stops the service, which leaves the foreground
        // and stops itself.
        tap(notification().actions[1]);
        assertTrue(mShadow.isForegroundStopped());
        assertTrue(mShadow.isStoppedBySelf());
    }

    @Test
    public void toggleWhileLoadingIsIgnoredAndAnUnreachableStreamStops() {
        String url = "https://radio.example/broken.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        startService(url);
        // A toggle sent before preparation ends leaves the notification at Loading and the service
        // in the foreground.
        mService.onStartCommand(MediaStreamingService.getPausePlayingIntent(mService), 0, 2);
        assertEquals("Loading…", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(mShadow.isForegroundStopped());

        // A second service started on a URL that throws IOException when loaded leaves the
        // foreground.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("unreachable"));
        startService(url);
        assertTrue(mShadow.isForegroundStopped());
    }
}
