/*
 * Shows a subscription thanks story's message as linkified text whose links respond to taps.
 */
package com.mivevex.android.nufeed.views;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.SubscriptionThanksFeedStory;
import com.mivevex.android.util.FeedUtils;

public class SubscriptionThanksMessageHolder extends ViewHolder {

	private final TextView mMessageText;

	public static final int LAYOUT = R.layout.feed_subscription_thanks;
	public static final int TYPE = AdapterViewTypes.SUBSCRIPTION_THANKS_MESSAGE;

	public SubscriptionThanksMessageHolder(View rootView, FeedStory story) {
		super(rootView, story);
		mMessageText = (TextView) rootView.findViewById(R.id.artist_message);
	}

	@Override
	protected void updateView(FeedStory story) {
		// The cast throws for any other story type, so this holder must only be bound to thanks
		// stories.
		SubscriptionThanksFeedStory stfs = (SubscriptionThanksFeedStory) story;
		mMessageText.setText(FeedUtils.linkifyText(stfs.mThanksMessage, false));
		// Without this movement method, the link spans from linkifyText would not react to taps.
		mMessageText.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
