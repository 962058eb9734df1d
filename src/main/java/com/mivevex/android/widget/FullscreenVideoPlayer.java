/*
 * Extends the shared fullscreen video activity to stop PlayerController playback on resume and to
 * leave when connectivity is lost. The network observer is added in onResume and removed in
 * onPause, so updates arrive only while the activity is resumed.
 */
package com.mivevex.android.widget;

import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.shared.platform.Platform;

import java.util.Observable;
import java.util.Observer;

public class FullscreenVideoPlayer extends com.mivevex.android.shared.FullscreenVideoPlayer implements Observer {

    @Override
    public void onPause() {
        super.onPause();
        Platform.getNetwork().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PlayerController controller = PlayerController.getInstance();
        // Stops the PlayerController whether it is playing or still buffering.
        if (controller.isPlaying() || controller.isBuffering()) {
            controller.pause();
        }
        Platform.getNetwork().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Every network notification re-checks connectivity, and notifications while connected do
        // nothing. When offline, the toast and back navigation are posted through videoView so
        // they run on the UI thread.
        if (!Platform.getNetwork().isConnected()) {
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FullscreenVideoPlayer.this, R.string.util_label_offline_alert, Toast.LENGTH_LONG).show();
                    FullscreenVideoPlayer.this.onBackPressed();
                }
            });
        }
    }

}
