/*
 * Hosts a player view row and lets an automated test mode drive it. bindPlayer passes several
 * values into the player view: the playback state, the play/pause callback, the saved podcast rate
 * index and whether podcast controls show. It returns early if the layout has no player view.
 * onMonkeyEvent clicks one randomly chosen control among those that are visible and enabled.
 */
package app.talrevia.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.talrevia.view.TalreviaPlayerView;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.ArrayList;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

public class PlayerHolder2 extends RecyclerView.ViewHolder implements MonkeyHandler {

    public PlayerHolder2(View itemView) {
        super(itemView);
    }

    public void bindPlayer(boolean isPlaying, TrackInfo trackInfo,
            boolean showPodcastControls, View.OnClickListener playTapCallback) {

      TalreviaPlayerView playerView = itemView.findViewById(R.id.player_view);
      if (playerView == null) {
          return;
      }

      playerView.updatePlaybackState(isPlaying, trackInfo);
      playerView.setOnPlayPauseTap(playTapCallback);
      playerView.setPlaybackRate(PlayerController.getInstance().getSavedPodcastRateIndex());
      playerView.setPodcastControls(showPodcastControls);
      // Each bind turns the player view's connectivity requirement off.
      playerView.setRequiresConnectivity(false);
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        int [] BUTTON_IDS = {
            R.id.player_play_pause,
            R.id.player_next,
            R.id.player_prev,
            R.id.player_seek_backward,
            R.id.player_seek_forward,
            R.id.player_rate,
        };

        // Collect the visible/enabled buttons and pick one at random
        ArrayList<View> enabledControls = new ArrayList<>();
        for (int buttonId : BUTTON_IDS) {
            View button = itemView.findViewById(buttonId);
            // Hidden or disabled controls are left out, so the random pick lands only on a button
            // a user could press.
            if (button.getVisibility() == View.VISIBLE && button.isEnabled()) {
                enabledControls.add(button);
            }
        }

        if (!enabledControls.isEmpty()) {
            // The bound passed to nextRandomInt is the count of enabled controls; for example,
            // with only play/pause, next and prev enabled, the bound is 3.
            int index = mode.nextRandomInt(enabledControls.size());
            enabledControls.get(index).performClick();
        }
    }
}
