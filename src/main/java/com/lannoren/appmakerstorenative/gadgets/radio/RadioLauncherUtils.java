/*
 * Builds or removes the foreground notification for the radio stream. STATE_STOP ends foreground
 * mode and removes the notification. Any other state builds a notification on the muted channel,
 * with pause and stop PendingIntents aimed at MediaStreamingService. By state it sets a custom
 * layout, an icon, status text and actions, then calls startForeground with a fixed id so each
 * call replaces the previous notification.
 */
package com.lannoren.appmakerstorenative.gadgets.radio;

import android.app.PendingIntent;
import android.app.Service;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.utils.LauncherUtils;

@SuppressWarnings("ConstantConditions")
public class RadioLauncherUtils extends LauncherUtils {

  /**
   * One fixed id, so repeated calls for new states update a single notification instead of
   * stacking new ones.
   */
  private static final int PLAY_NOTIFICATION_ID = 10;

  public static final int STATE_LOADING = 1;
  public static final int STATE_PLAY = 2;
  public static final int STATE_PAUSE = 3;
  public static final int STATE_STOP = 4;

  public static void generatePlayNotification(Service androidService, int notificationState, String playingTitle) {
    int status = R.string.notification_playing;
    int resIconSmall = R.drawable.ic_media_pause;

    if (notificationState == STATE_STOP) {
      // stopForeground(true) also removes the notification, and returning early skips building
      // one.
      androidService.stopForeground(true);
      return;
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(androidService, MUTED_CHANNEL);

    // The request codes 0 and 1 differ so the two service PendingIntents stay distinct.
    // FLAG_CANCEL_CURRENT replaces any earlier one. The layout's play button and the Pause or Play
    // action both use pausePendingIntent.
    PendingIntent pausePendingIntent = PendingIntent.getService(androidService, 0, MediaStreamingService.getPausePlayingIntent(androidService), PendingIntent.FLAG_CANCEL_CURRENT);
    PendingIntent stopPendingIntent = PendingIntent.getService(androidService, 1, MediaStreamingService.getStopPlayingIntent(androidService), PendingIntent.FLAG_CANCEL_CURRENT);

    RemoteViews remoteViews = new RemoteViews(androidService.getPackageName(), R.layout.notification_radio_gadget);
    remoteViews.setOnClickPendingIntent(R.id.play, pausePendingIntent);
    remoteViews.setOnClickPendingIntent(R.id.stop, stopPendingIntent);

    // Defaults are the playing status and pause icon. LOADING shows an indeterminate progress bar
    // with no actions. PLAY and PAUSE set the button image and add two actions. Any other state
    // keeps the playing status with the system play icon.
    switch (notificationState) {
      case STATE_LOADING:
        resIconSmall = android.R.drawable.stat_sys_download;
        status = R.string.notification_loading;
        builder.setProgress(0, 0, true); // indeterminate ProgressBar
        break;
      case STATE_PLAY:
        resIconSmall = R.drawable.ic_media_play;
        remoteViews.setImageViewResource(R.id.play, R.drawable.ic_media_pause);
        builder.addAction(R.drawable.ic_media_pause, androidService.getText(R.string.notification_radio_button_pause), pausePendingIntent);
        builder.addAction(R.drawable.ic_media_stop, androidService.getText(R.string.notification_radio_button_stop), stopPendingIntent);
        break;
      case STATE_PAUSE:
        remoteViews.setImageViewResource(R.id.play, R.drawable.ic_media_play);
        builder.addAction(R.drawable.ic_media_play, androidService.getText(R.string.notification_radio_button_play), pausePendingIntent);
        builder.addAction(R.drawable.ic_media_stop, androidService.getText(R.string.notification_radio_button_stop), stopPendingIntent);
        status = R.string.notification_paused;
        break;
      default:
        resIconSmall = android.R.drawable.ic_media_play;
        break;
    }

    remoteViews.setTextViewText(R.id.tvTitle, playingTitle);
    remoteViews.setTextViewText(R.id.tvDescription, androidService.getString(status));

    String ticker = androidService.getString(status);
    // The ticker and content text are both the status string. The notification is ongoing and not
    // auto-cancelled, and tapping it opens the app's launch intent.
    builder.setTicker(ticker)
        .setContentText(ticker)
        .setContentTitle(playingTitle)
        .setSmallIcon(resIconSmall)
        .setAutoCancel(false)
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(androidService, 0, getLaunchIntent(androidService), PendingIntent.FLAG_UPDATE_CURRENT));

    // The custom layout is skipped while loading, so the standard layout with its progress bar
    // shows.
    if (notificationState != STATE_LOADING) {
      builder.setContent(remoteViews);
    }

    androidService.startForeground(PLAY_NOTIFICATION_ID, builder.build());
  }

}
