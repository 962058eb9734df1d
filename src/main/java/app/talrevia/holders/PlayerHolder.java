/*
 * Binds the player controls row of a talrevia page and answers MonkeyMode events by clicking one
 * of its controls at random. bindPlayer pushes the buffering state, current track and play/pause
 * listener into a TalreviaPlayerView, along with the saved podcast rate index read from the shared
 * PlayerController.
 */
package app.talrevia.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.talrevia.view.TalreviaPlayerView;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Player controls row on a talrevia page.
 */
public class PlayerHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
    public PlayerHolder(View holderView) {
        super(holderView);
    }

    public void bindPlayer(boolean isBuffering, TrackInfo currentTrack, View.OnClickListener playPauseTapListener) {
        TalreviaPlayerView playerView = (TalreviaPlayerView) itemView.findViewById(R.id.player_view);

        // Layouts without a player view make binding a no-op.
        if (playerView == null) {
            return;
        }

        playerView.updatePlaybackState(isBuffering, currentTrack);
        playerView.setOnPlayPauseTap(playPauseTapListener);

        // The saved rate index is passed to the view unchanged.
        int playbackRate = PlayerController.getInstance().getSavedPodcastRateIndex();
        playerView.setPlaybackRate(playbackRate);
        playerView.setRequiresConnectivity(false);
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        int[] ids = {
                R.id.player_play_pause,
                R.id.player_next,
                R.id.player_prev,
                R.id.player_seek_backward,
                R.id.player_seek_forward,
                R.id.player_rate,
        };

        List<View> clickable = new ArrayList<>();
        for (int id : ids) {
            View view = itemView.findViewById(id);
            // Only controls that are visible and enabled become candidates, so a random tap never
            // lands on a hidden or disabled button.
            if (view.getVisibility() == View.VISIBLE && view.isEnabled()) {
                clickable.add(view);
            }
        }

        // If no control qualifies, nothing is clicked; otherwise nextRandomInt picks the index
        // into the candidate list.
        if (!clickable.isEmpty()) {
            View target = clickable.get(mode.nextRandomInt(clickable.size()));
            target.performClick();
        }
    }
}
