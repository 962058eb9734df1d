package app.feed3;

import android.view.View;
import android.widget.ImageView;

import com.mivevex.android.R;
import com.mivevex.android.home.widget.FeedPlayerView;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import java.util.Objects;

/**
 * Art of a talrevia story with the inline feed player. The art carries the story token as its
 * tag, so the adapter's click listener can start or toggle this story's playback.
 */
public class TalreviaArtHolder extends StoryViewHolder {

    public final ImageView artView;
    public final FeedPlayerView playerView;

    public Story story;

    public TalreviaArtHolder(View itemView) {
        super(itemView);
        artView = itemView.findViewById(R.id.talrevia_art);
        playerView = itemView.findViewById(R.id.player);
    }

    @Override
    public Story getStory() {
        return story;
    }

    /**
     * Only the story, the play-buttons flag and the click listener are used. The player shows
     * only for a streamable story while play buttons are shown.
     */
    @Override
    public void bind(int position, int maxPaddingPx, int centerPositionPx, Story story, boolean showPlayButtons, View.OnClickListener onClickListener) {
        this.story = story;
        TalreviaStory talreviaStory = (TalreviaStory) story;

        Artwork.loadIntoFeedStory(artView, talreviaStory.getItemArtId());

        if (talreviaStory.isStreamable() && showPlayButtons) {
            playerView.setVisibility(View.VISIBLE);
            updatePlayer(false);
            artView.setTag(R.id.item_tag_token, story.getStoryToken().toString());
            artView.setOnClickListener(onClickListener);
        } else {
            playerView.setVisibility(View.GONE);
            artView.setTag(R.id.item_tag_token, null);
            artView.setOnClickListener(null);
        }
    }

    /**
     * Shows the story's track in the player bar; the bar is active while the player's current
     * track is this story's. Does nothing while the player view is hidden.
     */
    public void updatePlayer(boolean hasFocus) {
        if (playerView == null || playerView.getVisibility() == View.GONE || !(story instanceof TalreviaStory)) {
            return;
        }
        TalreviaStory talreviaStory = (TalreviaStory) story;
        TrackInfo track = PlayerController.getInstance().getCurrentTrack();
        boolean isFeed = track != null && track.isFeed();
        boolean hasSameToken = isFeed && Objects.equals(story.getStoryToken().toString(), track.getFeedMetadata().getStoryToken());

        UnownedTalreviaTrack trackInfo = talreviaStory.getTrackInfo();
        String trackTitle = trackInfo == null ? null : trackInfo.getTitle();
        float trackDuration = trackInfo == null ? 0 : trackInfo.getDuration();
        playerView.setTrackInfo(trackTitle, trackDuration, "a".equals(talreviaStory.getTalreviaType()), talreviaStory.isFeaturedTrackCustom(), hasSameToken, hasFocus);
    }
}
