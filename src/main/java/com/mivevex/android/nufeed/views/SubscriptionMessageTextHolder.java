/*
 * Fills the text part of a subscription story row with linkified message text and styles its
 * container. updateView first resets the container to the middle shadow with side padding only. It
 * then picks the text, gravity, bottom padding and tap action by story type: subscription messages
 * are left-aligned and open the message screen, while new releases are centred and open the
 * release. Nothing is bound when the holder has no root view.
 */
package com.mivevex.android.nufeed.views;

import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.Constants;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.NewReleaseFeedStory;
import com.mivevex.android.model.feed.SubscriptionMessageFeedStory;
import com.mivevex.android.util.FeedUtils;

public class SubscriptionMessageTextHolder extends ViewHolder {
	private final TextView mMessageText; 
	private final boolean mIsForSoloView;
	private final View mContainer;
	public static final int LAYOUT = R.layout.feed_subscripition_message_text_view;
	public static final int VIEW_TYPE = AdapterViewTypes.MESSAGE_CONTENTS_VIEW;

	public SubscriptionMessageTextHolder(View rootView, FeedStory story) {
		this(rootView, story, false);
	}

	public SubscriptionMessageTextHolder(View rootView, FeedStory story, boolean isForSoloViewing) {
		super(rootView, story);
		mIsForSoloView = isForSoloViewing;
		mContainer = rootView.findViewById(R.id.message_container);
		mMessageText = (TextView) rootView.findViewById(R.id.message);
	}

	@Override
	protected void updateView(FeedStory story) {
		if (getRootView() != null) {
			PlayerApplication app = (PlayerApplication) getRootView().getContext().getApplicationContext();
			final int fifteenDp = (int) app.views().dipToPixels(15);
			// Reset on every bind because a recycled row may still carry the bottom shadow or
			// bottom padding from an earlier story.
			mContainer.setBackgroundResource(R.drawable.shadow_middle);
			mContainer.setPadding(fifteenDp, 0, fifteenDp, 0);	
			
			
			if (story instanceof SubscriptionMessageFeedStory) {
				final SubscriptionMessageFeedStory smfs = (SubscriptionMessageFeedStory) story;

				
				mMessageText.setText(FeedUtils.linkifyText(smfs.getArtistMessage(), false));
				mMessageText.setGravity(Gravity.LEFT);
				
				// Only text-only messages get bottom styling here. When an image or video is
				// present, the middle shadow with zero bottom padding set above is kept.
				if (smfs.getImageId() == null && smfs.getVideoURL() == null) {
					// Same rule as the media rows: a list row or a solo view with comments gets
					// 15dp bottom padding. A solo view with no comments, or any row when comments
					// are off, gets the bottom shadow with 20dp.
					if (Constants.SUBSCRIPTION_COMMENTS && (smfs.getCommentsCount() != 0 || !mIsForSoloView)) {
						//Subscription story 
						mContainer.setPadding(fifteenDp, 0, fifteenDp, fifteenDp);
					}
					else {
						//Subscription story with 0 comments on comments screen
						mContainer.setBackgroundResource(R.drawable.shadow_bottom);
						mContainer.setPadding(fifteenDp, 0, fifteenDp, (int)app.views().dipToPixels(20));
					}
				}
				
				mMessageText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
						// In the solo view the listener is still set, but a tap does nothing.
						if (!mIsForSoloView) {
							app.views().showArtistMessage(v.getContext(), smfs.getStoryId());
						}
					}
				});
				
			}
			else if (story instanceof NewReleaseFeedStory) {
				//New release but it's a subscription story
				final NewReleaseFeedStory nrfs = (NewReleaseFeedStory) story; 

				mMessageText.setText(FeedUtils.linkifyText(((NewReleaseFeedStory) story).getSubscriptionMessage(), false));
				mMessageText.setGravity(Gravity.CENTER);
				// New-release text always gets 20dp bottom padding and keeps the middle shadow,
				// whatever the comment state.
				mContainer.setPadding(fifteenDp, 0, fifteenDp, (int)app.views().dipToPixels(20));
				
				mMessageText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
						if (!mIsForSoloView) {
							app.views().showNewRelease(v.getContext(), nrfs.getStoryId());
						}
					}
				});
				
			}
			// Makes the link spans from linkifyText respond to taps, for both story types.
			mMessageText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
