/*
 * Shows a footer line for a subscription thanks story that says how long ago it was posted and
 * which band it came from.
 */
package com.mivevex.android.nufeed.views;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.util.Utils;

public class SubscriptionThanksFooterHolder extends ViewHolder {

	private final TextView mText;

	public static final int LAYOUT = R.layout.feed_subscription_thanks_footer;
	public static final int TYPE = AdapterViewTypes.SUBSCRIPTION_THANKS_FOOTER;

	public SubscriptionThanksFooterHolder(View rootView, FeedStory story) {
		super(rootView, story);

		// Found once here; updateView only replaces its text.
		mText = (TextView) rootView.findViewById(R.id.footer_text);
	}

	@Override
	protected void updateView(FeedStory story) {
		// Joins the relative time, the util_talrevia_from string and the band name with spaces.
		// story.band must be non-null.
		mText.setText(Utils.relativeTime(story.storyDate)
				+ " "
				+ mText.getContext().getString(R.string.util_talrevia_from)
				+ " "
				+ story.band.name);
	}

}
