/*
 * Shows a message story that carries a video as a feed row. bind sizes the thumbnail to the
 * video's original aspect ratio, loads its poster image, and gives the thumbnail and the play
 * button one shared click listener. A click opens the video URL chosen for the current connection
 * type, or shows the offline message when the platform reports no connection. The holder keeps the
 * last story passed to bind so getStory can return it.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.home.view.StoryViewHolder;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.AspectRatioImageView;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.tellato.messaging.data.DeprecatedVideoInfo;
import com.mivevex.shared.platform.PlatformInfo;

public class MessageVideoHolder extends StoryViewHolder {
	private DeprecatedMessageStory story;
	@BindView(R.id.image) AspectRatioImageView mImage;
	@BindView(R.id.subscriptionMessageStory_message_container) View mContainer;
	@BindView(R.id.play_button) ImageView mPlayButton;

	public MessageVideoHolder(View itemView) {
		super(itemView);
		ButterKnife.bind(this, itemView);
	}

	@Override
	public void bind(int index, int adapterPosition, int itemCount, Story storyArg, boolean first, View.OnClickListener next) {
		// Any story that is not a DeprecatedMessageStory throws ClassCastException here.
		DeprecatedMessageStory story = (DeprecatedMessageStory)storyArg;
		// Stored before the video check, so getStory returns this story even when it has no video
		// info.
		this.story = story;

		final DeprecatedVideoInfo videoInfo = story.getVideoInfo();
		// On this early return the views keep the image, aspect ratio and listeners from whatever
		// story this holder showed before.
		if (videoInfo == null) {
			return;
		}
		mImage.setAspectRatio((float)videoInfo.getOriginalAspect());
		Image.loadSubscriptionVideoThumbInto(mImage, videoInfo.getPosterImageId());
		final VideoClickListener clickListener = new VideoClickListener(story);
		mImage.setOnClickListener(clickListener);
		mPlayButton.setOnClickListener(clickListener);
	}

	@Override
	public Story getStory() {
		return story;
	}

	private static class VideoClickListener implements View.OnClickListener {
		private final DeprecatedMessageStory story;
		public VideoClickListener(DeprecatedMessageStory story) {
			this.story = story;
		}

		@Override
		public void onClick(View v) {
			if (!PlatformInfo.getInstance().isOnline()) {
				services.AppServices.getInstance().showOfflineMessage(v.getContext());
				return;
			}
			final DeprecatedVideoInfo videoInfo = story.getVideoInfo();
			if (videoInfo == null) {
				return;
			}
			// The URL is chosen at click time, so it follows the connection type at that moment
			// rather than at bind time.
			final String videoUrl = videoInfo.getURL(PlatformInfo.getInstance().getConnectionType());
			TellaTo.getInstance().openUrl(videoUrl);

		}
	}
}
