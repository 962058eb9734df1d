/*
 * Binds the bubble header row of one feed story. The constructor looks up its child views once and
 * sets up the fan-photo image cache. The updateView override then sets the band image and a
 * relative date. It then branches on the story's subclass. A new-release story gets a built title,
 * a type icon and, unless it is subscriber-only, a share button. A subscription-thanks story shows
 * only the thanks title. Both branches set the visibility of the same five views, so a holder
 * rebound from one kind of story to the other shows no leftover views.
 */
package com.mivevex.android.nufeed.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.NewReleaseFeedStory;
import com.mivevex.android.model.feed.SubscriptionThanksFeedStory;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.CachedImageView;

import api.Controllers;

public class BubbleHeaderViewHolder extends ViewHolder {
    public static final int VIEW_TYPE = AdapterViewTypes.BUBBLE_HEADER_VIEW;
    public static final int LAYOUT = R.layout.nufeed_bubble_header_view;

    private final View mContainer;
    private final TextView mTitle;
    private final ImageView mTypeIcon;
    private final TextView mStoryDate;
    private final TextView mThanksTitle;
    private final View mShare;
    private final CachedImageView mImage;

    public BubbleHeaderViewHolder(View rootView, FeedStory feedStory) {
        super(rootView, feedStory);

        mContainer = rootView.findViewById(R.id.header_container);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mTypeIcon = (ImageView) rootView.findViewById(R.id.type_icon);
        mStoryDate = (TextView) rootView.findViewById(R.id.story_date);
        mThanksTitle = (TextView) rootView.findViewById(R.id.thanks_title);
        mShare = rootView.findViewById(R.id.share);
        mImage = (CachedImageView) rootView.findViewById(R.id.image);

        mImage.setImageCache("fan_photos");
        // The requested thumbnail size is read once from the width declared in the inflated
        // layout, not from the measured view.
        mImage.setThumbSize(mImage.getLayoutParams().width);
    }

    @Override
    protected void updateView(FeedStory feedStory) {
        mImage.setImageId(feedStory.band.imageId);
        // A positive newDate wins over storyDate. For example, newDate 0 and storyDate 1500 format
        // 1500, while newDate 2000 formats 2000.
        mStoryDate.setText(Utils.relativeTime(feedStory.newDate > 0 ? feedStory.newDate : feedStory.storyDate));

        // Stories of any other type only get the image and date. The title, icon and share views
        // keep whatever visibility an earlier bind left them in.
        if (feedStory instanceof NewReleaseFeedStory) {
            updateForNewRelease((NewReleaseFeedStory) feedStory);
        } else if (feedStory instanceof SubscriptionThanksFeedStory) {
            updateForThanks((SubscriptionThanksFeedStory) feedStory);
        }
    }

    private void updateForNewRelease(final NewReleaseFeedStory storyData) {
        mThanksTitle.setVisibility(View.GONE);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(FeedUtils.buildStoryTitle(storyData));
        mStoryDate.setVisibility(View.VISIBLE);
        mTypeIcon.setVisibility(View.VISIBLE);

        if (storyData.isSubscriptionOnly()) {
            // subscriber-only stories can't be shared
            mShare.setVisibility(View.GONE);
        } else {
            mShare.setVisibility(View.VISIBLE);
            // A new listener is attached on each bind and captures this story. A recycled row
            // therefore shares the story it currently shows, and the last argument is passed
            // through as given.
            mShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Controllers.getViewUtils().startShare(v.getContext(), storyData.itemURL, storyData.itemTitle, "feed_share_talrevia");
                }
            });
        }
    }

    /**
     * The text of the thanks title is not set here; only its visibility changes. The date and type
     * icon are hidden for this kind of story.
     */
    private void updateForThanks(SubscriptionThanksFeedStory feedStory) {
        mTitle.setVisibility(View.GONE);
        mShare.setVisibility(View.GONE);
        mThanksTitle.setVisibility(View.VISIBLE);
        mStoryDate.setVisibility(View.GONE);
        mTypeIcon.setVisibility(View.GONE);
    }
}
