/*
 * Shows a message story's artwork in the TalreviaArtHolder layout. When the player view is
 * clicked, it starts playback of the featured track for new releases. bind loads the art, hides
 * the player view and attaches the click listener. The listener calls playNewReleaseTrack, which
 * reads the story back through getStory.
 */
package app.messaging.stories;

import android.view.View;

import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

import app.feed3.TalreviaArtHolder;

public class MessageStoryViewHolder extends TalreviaArtHolder {
    public MessageStoryViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * One listener is created per holder and reused across binds, so binding does not allocate a
     * new one.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onFooterClicked(MessageStoryViewHolder.this);
        }
    };

    public static void onFooterClicked(MessageStoryViewHolder self) {
        self.playNewReleaseTrack();
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        // Assigns the story field inherited from TalreviaArtHolder, which getStory() reads in
        // playNewReleaseTrack.
        this.story = story;
        DeprecatedMessageStory messageStory = (DeprecatedMessageStory)story;

        Artwork.loadIntoFeedStory(artView, messageStory.getArtId());
        // The player view is hidden on every bind, so its click listener fires only after the view
        // is made visible.
        playerView.setVisibility(View.GONE);
        playerView.setOnClickListener(this.clickListener);
    }

    public final void playNewReleaseTrack() {
        Story story = getStory();
        // Stories that are not message stories, or are not new releases, are ignored.
        if (story instanceof DeprecatedMessageStory) {
            DeprecatedMessageStory messageStory = (DeprecatedMessageStory)story;
            if (messageStory.isNewRelease()) {
                // The launcher opens the item by Talrevia type and id, starts at the featured
                // track, and has play set to true.
                TellaTo.getInstance().newTalreviaLauncher(
                        messageStory.getTalreviaType(),
                        messageStory.getTalreviaId())
                        .setInitialTrackId(messageStory.getFeaturedTrackId())
                        .setPlay(true)
                        .launch();
            }
        }
    }


}
