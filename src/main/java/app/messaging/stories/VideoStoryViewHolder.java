/*
 * Shows a video poster thumbnail for a message story and opens the video when the thumbnail or
 * play button is tapped. Each bind builds one VideoClickListener holding the story and shares it
 * between both views. On a tap, the listener picks a URL based on the connection type and opens
 * it, or shows an offline snackbar.
 */
package app.messaging.stories;

import android.view.View;
import android.widget.ImageView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.AspectRatioImageView;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.tellato.messaging.data.DeprecatedVideoInfo;
import com.mivevex.shared.platform.Platform;

import api.Controllers;
import app.feed3.StoryViewHolder;

public class VideoStoryViewHolder extends StoryViewHolder {
    public AspectRatioImageView image;
    public ImageView playButton;
    public View messageContainer;

    public DeprecatedMessageStory story;

    public VideoStoryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        image = itemView.findViewById(R.id.image);
        playButton = itemView.findViewById(R.id.play_button);
        messageContainer = itemView.findViewById(R.id.subscriptionMessageStory_message_container);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)story;
        DeprecatedVideoInfo videoInfo = this.story.getVideoInfo();
        // With no video info, the thumbnail and click listeners are cleared and bind returns
        // before the aspect ratio is set.
        if (videoInfo == null) {
            image.setImageDrawable(null);
            image.setOnClickListener(null);
            playButton.setOnClickListener(null);
            return;
        }

        image.setAspectRatio((float)videoInfo.getOriginalAspect());
        Image.loadSubscriptionVideoThumbInto(image, videoInfo.getPosterImageId());
        // A new listener captures this story, so a tap acts on the story bound at that time rather
        // than reading the holder's field.
        VideoClickListener listener = new VideoClickListener(this.story);
        image.setOnClickListener(listener);
        playButton.setOnClickListener(listener);
    }

    /**
     * The class is static, so it holds no reference to the holder, only the story it was built
     * with.
     */
    public static class VideoClickListener implements View.OnClickListener {
        public final DeprecatedMessageStory story;

        public VideoClickListener(DeprecatedMessageStory story) {
            this.story = story;
        }

        @Override
        public void onClick(View clickedView) {
            if (Platform.getNetwork().isConnected()) {
                DeprecatedVideoInfo videoInfo = this.story.getVideoInfo();
                // A story with no video info makes the tap do nothing.
                if (videoInfo == null) {
                    return;
                }
                // isWifi decides which URL getURL returns, so the link depends on the connection
                // type at the moment of the click.
                String url = videoInfo.getURL(Platform.getNetwork().isWifi());
                TellaTo.getInstance().openVideo(url);
            } else {
                Controllers.getViewUtils().showOfflineSnackbar(clickedView.getContext());
            }
        }
    }
}
