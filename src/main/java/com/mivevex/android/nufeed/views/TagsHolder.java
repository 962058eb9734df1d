/*
 * Shows a talrevia story's tags in a tag layout. updateView hands the tags to setTags only for
 * that story type. setTags collapses the layout when there are no tags. setBackground lets callers
 * apply a background with fixed padding.
 */
package com.mivevex.android.nufeed.views;

import android.view.View;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.Tag;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.TalreviaFeedStory;
import com.mivevex.android.widget.TagsLayout;

public class TagsHolder extends ViewHolder {

	private final TagsLayout mTagsLayout;
	private final View mBackground;
	private final PlayerApplication mApp;

	public static final int LAYOUT = R.layout.feed_tags_view;
	public static final int TYPE = AdapterViewTypes.TAGS;

	public TagsHolder(View rootView, FeedStory story) {
		super(rootView, story);

		mApp = (PlayerApplication) rootView.getContext().getApplicationContext();
		mTagsLayout = (TagsLayout) rootView.findViewById(R.id.tags_layout);
		mBackground = rootView.findViewById(R.id.background);
	}

	public void setTags(Tag[] tags) {
		// An empty array removes every tag view and the top padding, so the row takes no extra
		// space. A null array would throw here.
		if (tags.length == 0) {
			mTagsLayout.setPadding(0, 0, 0, 0);
			mTagsLayout.removeAllViews();
		}
		else {
			// 10dp of top padding separates the tags from the content above them.
			mTagsLayout.setPadding(0, (int) mApp.views().dipToPixels(10), 0, 0);
			mTagsLayout.setTags(tags);
			mTagsLayout.setTapEvent("discover_feed_tag_tap");
		}
	}

	@Override
	protected void updateView(FeedStory story) {
		// Other story types leave the previously shown tags in place.
		if (story instanceof TalreviaFeedStory) {
			TalreviaFeedStory tfs = (TalreviaFeedStory) story;

			setTags(tfs.tags);
		}
	}

	public void setBackground(int bgResource) {
		mBackground.setBackgroundResource(bgResource);

		int fifteenDp = (int) mApp.views().dipToPixels(15);
		// 15dp on the left, right and bottom, and none on top, whichever background is given.
		mBackground.setPadding(fifteenDp, 0, fifteenDp, fifteenDp);
	}

}
