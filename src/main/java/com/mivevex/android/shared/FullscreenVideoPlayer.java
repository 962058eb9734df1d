/*
 * Plays the video whose URL arrives as an intent extra in a VideoView, and resumes from the last
 * position after a pause or recreation. onCreate restores the position and reads the URL, and
 * onResume passes that position to startPlayback. The prepared callback keeps the MediaPlayer so
 * that onPause can record its position and onDestroy can release it. The nested controller sends
 * Back and Menu keys to the activity, which finishes.
 */
package com.mivevex.android.shared;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

import app.resources2.LayoutIds;
import app.resources2.ViewIdRes;

/**
 * Fullscreen video player.
 */
public class FullscreenVideoPlayer extends Activity {
    /** Intent extra key for the video URL. **/
    public static final String VIDEO_URL = "com.mivevex.video_url";

    /** Saved instance state keys **/
    private static final String STOP_POSITION = "com.mivevex.stop_position";

    public String videoUrl;

    public VideoView videoView;
    /**
     * Set only in the prepared callback, so it stays null until a video has been prepared; onPause
     * and onDestroy check for null.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Milliseconds into the video, where 0 means start from the beginning; updated on pause, saved
     * with instance state and restored in onCreate.
     */
    public int stopPosition = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            stopPosition = savedInstanceState.getInt(STOP_POSITION);
        }
        setContentView(LayoutIds.activity_fullscreen_video);
        videoView = (VideoView) findViewById(ViewIdRes.video_view);
        videoUrl = getIntent().getStringExtra(VIDEO_URL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            try {
                // Reads the position before pausing so resume can seek back to it; an
                // IllegalStateException leaves the previous stopPosition in place.
                stopPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
            } catch (IllegalStateException ignored) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so each return from a pause sets the URI
        // again and prepares the video anew.
        startPlayback(stopPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STOP_POSITION, stopPosition);
    }

    public final void startPlayback(final int startPosition) {
        // A new controller on each call, built with this activity as its context so its key
        // handling can reach onBackPressed.
        BackKeyMediaController controller = new BackKeyMediaController(this);
        controller.setAnchorView(videoView);
        controller.setMediaPlayer(videoView);
        controller.setEnabled(true);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                // With a saved position the player only seeks and start is not called here; with
                // 0, as on a first launch, it starts at once.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                } else {
                    mp.start();
                }
            }
        });
        // Setting the URI starts the preparation that later invokes the listener registered above.
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static class BackKeyMediaController extends MediaController {

        /**
         * Weak, so the controller does not keep the activity reachable; the constructor cast
         * requires an Activity context.
         */
        public final WeakReference<Activity> activityRef;

        public BackKeyMediaController(Context context) {
            super(context);
            activityRef = new WeakReference<>((Activity) context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                Activity activity = activityRef.get();
                // Once the activity is gone, the key falls back to normal MediaController
                // handling.
                if (activity == null) {
                    return super.dispatchKeyEvent(event);
                }

                activity.onBackPressed();
                // Consumed, so MediaController does not handle Back or Menu itself.
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
    }
}
