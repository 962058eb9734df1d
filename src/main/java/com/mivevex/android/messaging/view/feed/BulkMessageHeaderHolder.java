/*
 * Fills the header of a message card. bind shows the story date, picks a secondary label from the
 * story's release and subscription flags, and sets the container's bottom padding. The bottom
 * padding read from the layout at construction is kept so that each bind can restore it after an
 * earlier bind replaced it. A click on the header opens the story's message detail when the user
 * is logged in, and the login screen otherwise.
 */
package com.mivevex.android.messaging.view.feed;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.home.view.StoryViewHolder;
import com.mivevex.android.messaging.BulkMessageDetailFragment;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.platform.PlatformInfo;
import com.mivevex.shared.util.StringUtils;
import formatting.TextFormatter;
import services.AppServices;

/**
 * Header of a message card showing its date and a secondary label
 */
public class BulkMessageHeaderHolder extends StoryViewHolder {
    @BindView(R.id.bulk_message_story_header) View mContainer;
    @BindView(R.id.message_date) TextView mMessageDate;
    @BindView(R.id.secondary_label) TextView mSecondaryLabel;
    private final int bottomPadding;
    private DeprecatedMessageStory story;

    public BulkMessageHeaderHolder(View v) {
        super(v);
        ButterKnife.bind(this, v);
        // Captured once, before any bind changes it, so that rebinding a recycled holder can
        // restore the layout's value.
        bottomPadding = mContainer.getPaddingBottom();
    }

    @Override
    public void bind(int position, int columns, int storyCount, Story s, 
                     boolean showDetails, View.OnClickListener listener) {
        story = (DeprecatedMessageStory) s;
        Resources resources = itemView.getResources();
        mMessageDate.setText(TextFormatter.formatStoryDate(resources, story.getStoryDateMillis() / 1000L));
        // Release stories always show the label: subscriber or supporter exclusive for
        // subscription-only releases, and new release otherwise. Other stories show the exclusive
        // label only when isSubscriberExclusive is true.
        if (story.isReleaseStory()) {
            if (story.isSubscriptionOnlyRelease()) {
                mSecondaryLabel
                        .setText(story.isSubscriptionDefaultName() ? R.string.subscriber_exclusive : R.string.supporter_exclusive);
            }
            else {
                mSecondaryLabel.setText(R.string.new_release);
            }
            mSecondaryLabel.setVisibility(View.VISIBLE);
        }
        else {
            mSecondaryLabel
                    .setText(story.isSubscriptionDefaultName() ? R.string.subscriber_exclusive : R.string.supporter_exclusive);
            mSecondaryLabel.setVisibility(story.isSubscriberExclusive() ? View.VISIBLE : View.GONE);
        }
        
        int defaultPadding = resources.getDimensionPixelSize(R.dimen.message_padding_default);
        // A release with an empty message gets the default message padding at the bottom. Every
        // other story gets the original layout padding back, which has to be set explicitly
        // because the holder is reused across stories.
        if (story.isReleaseStory() && StringUtils.isEmpty(story.getMessage())) {
            mContainer.setPadding(mContainer.getPaddingLeft(), mContainer.getPaddingTop(), mContainer.getPaddingRight(), defaultPadding);
        }
        else {
            mContainer.setPadding(mContainer.getPaddingLeft(), mContainer.getPaddingTop(), mContainer.getPaddingRight(), bottomPadding);
        }
    }

    @Override
    public Story getStory() {
        return story;
    }

    @OnClick(R.id.bulk_message_story_header) void onClick(View view) {
        if (PlatformInfo.getInstance().isLoggedIn()) {
            BulkMessageDetailFragment.show(view.getContext(),
                    story.getBandId(), story.getBandName(), story.getBandImageId(), story.getStoryToken(), false, false);
        }
        else {
            AppServices.getLoginHelper().showLogin(view.getContext());
        }
    }
}
