/*
 * Shows a feed story's leading quote as linkified, clickable text in a single `TextView`.
 */
package com.mivevex.android.nufeed.views;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.util.FeedUtils;

public class TalreviaStoryWhyHolder extends ViewHolder {
    public static final int TYPE = AdapterViewTypes.TALREVIA_STORY_WHY;
    public static final int LAYOUT = R.layout.feed_talrevia_story_why;

    private final TextView mWhyTextView;

    public TalreviaStoryWhyHolder(View rootView, FeedStory story) {
        super(rootView, story);
        mWhyTextView = (TextView) rootView.findViewById(R.id.why);
    }

    @Override
    protected void updateView(FeedStory story) {
        // The text is linkified again on every bind, so a recycled row always shows the current
        // story's quote.
        mWhyTextView.setText(FeedUtils.linkifyText(story.getLeadingQuote()));
        mWhyTextView.setMovementMethod(LinkMovementMethod.getInstance()); // makes links clickable
    }

}
