/*
 * Registers the app's two notification channels and builds the intent a notification uses to bring
 * the app forward. Code that posts notifications must pass one of these channel ids, and on
 * Android 8 and later createNotificationChannels must have run first.
 */
package com.lannoren.appmakerstorenative.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lannoren.appmakerstorenative.R;

/**
 * Notification channels and the intent that opens the app from a notification.
 */
public class LauncherUtils {

    public static final String GADGETS_UPDATE_CHANNEL = "id.gensapp.apps.appKDBTimeTravelgadgets_update_channel";
    public static final String MUTED_CHANNEL = "id.gensapp.apps.appKDBTimeTravelmuted_notification_channel";

    /**
     * Creates every channel the app posts to (needed from Android 8).
     */
    public static void createNotificationChannels(Context context) {
        // Channels don't exist before Android 8, so older versions return before any
        // NotificationChannel is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists leaves the user's settings for it intact, so
        // this can run on every start.
        manager.createNotificationChannel(new NotificationChannel(GADGETS_UPDATE_CHANNEL,
                context.getString(R.string.notification_channel_gadgets_update), NotificationManager.IMPORTANCE_LOW));
        // Radio playback: ongoing, no sound.
        NotificationChannel muted = new NotificationChannel(MUTED_CHANNEL,
                context.getString(R.string.notification_channel_muted), NotificationManager.IMPORTANCE_LOW);
        muted.setSound(null, null);
        manager.createNotificationChannel(muted);
    }

    protected static Intent getLaunchIntent(Context context) {
        // Null when the package has no launcher activity; callers get that null back unchanged.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK lets a non-activity context start it; SINGLE_TOP reuses the launcher
            // activity if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }
}
