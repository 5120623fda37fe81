/*
 * Runs at most one MediaPlayer and drives it from start intents. Play replaces any current player
 * and prepares the stream asynchronously. The toggle acts only from the playing or paused state,
 * and any other action stops the service. Each later state change goes through setState, which
 * records the state and redraws the notification with the current title.
 */
package com.lannoren.appmakerstorenative.gadgets.radio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a radio stream in the foreground. The start intent carries the stream URL and title; the
 * notification's buttons send the pause/play toggle and the stop intents.
 */
public class MediaStreamingService extends Service {

    private static final String ACTION_PLAY = "radio.play";
    private static final String ACTION_PAUSE_PLAYING = "radio.pause_playing";
    private static final String ACTION_STOP_PLAYING = "radio.stop_playing";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    private MediaPlayer mPlayer;
    private String mTitle;
    private int mState = RadioLauncherUtils.STATE_STOP;

    public static Intent getPlayIntent(Context context, String url, String title) {
        return new Intent(context, MediaStreamingService.class).setAction(ACTION_PLAY)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title);
    }

    public static Intent getPausePlayingIntent(Context context) {
        return new Intent(context, MediaStreamingService.class).setAction(ACTION_PAUSE_PLAYING);
    }

    public static Intent getStopPlayingIntent(Context context) {
        return new Intent(context, MediaStreamingService.class).setAction(ACTION_STOP_PLAYING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action, the stop action included, falls to the last branch
        // and stops the service.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
        } else if (ACTION_PAUSE_PLAYING.equals(action)) {
            togglePause();
        } else {
            stop();
        }
        // With START_NOT_STICKY, a service the system kills is not recreated on its own.
        return START_NOT_STICKY;
    }

    private void play(String url, String title) {
        // Releasing the earlier player first means a second play intent switches streams instead
        // of leaving two players running.
        releasePlayer();
        mTitle = title;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(mp -> {
            mp.start();
            setState(RadioLauncherUtils.STATE_PLAY);
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e("MediaStreaming", "Stream error " + what + " " + url);
            stop();
            // Returning true marks the error as handled, so MediaPlayer does not also report a
            // completion.
            return true;
        });
        try {
            mPlayer.setDataSource(url);
            // The loading state shows before prepareAsync. The prepared listener later starts
            // playback and moves the state to playing.
            setState(RadioLauncherUtils.STATE_LOADING);
            mPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A bad URL fails here synchronously and stops at once, without entering the loading
            // state; the title is already set by then.
            Log.e("MediaStreaming", "Cant play " + url, e);
            stop();
        }
    }

    // While the stream is still loading there is nothing to pause.
    private void togglePause() {
        if (mState == RadioLauncherUtils.STATE_PLAY) {
            mPlayer.pause();
            setState(RadioLauncherUtils.STATE_PAUSE);
        } else if (mState == RadioLauncherUtils.STATE_PAUSE) {
            mPlayer.start();
            setState(RadioLauncherUtils.STATE_PLAY);
        }
    }

    private void stop() {
        releasePlayer();
        setState(RadioLauncherUtils.STATE_STOP);
        // onDestroy calls releasePlayer again afterwards, which then does nothing because mPlayer
        // is already null.
        stopSelf();
    }

    private void setState(int state) {
        mState = state;
        RadioLauncherUtils.generatePlayNotification(this, state, mTitle);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
