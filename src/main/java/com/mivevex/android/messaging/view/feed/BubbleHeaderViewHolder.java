/*
 * Fills a header row for a message story. bind casts the story to DeprecatedMessageStory, loads
 * the band image into mImage and sets the formatted date. It then hides the title, the date and
 * the type icon, which leaves only the thanks title visible. getStory returns the story from the
 * last bind.
 */
package com.mivevex.android.messaging.view.feed;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.android.home.view.StoryViewHolder;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import formatting.TextFormatter;

public class BubbleHeaderViewHolder extends StoryViewHolder {
    @BindView(R.id.image) ImageView mImage;
    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.thanks_title) TextView mThanksTitle;
    @BindView(R.id.story_date) TextView mStoryDate;
    @BindView(R.id.type_icon) ImageView mTypeIcon;
    @BindView(R.id.header_container) View mContainer;

    private DeprecatedMessageStory story;

    public BubbleHeaderViewHolder(View private_view) {
        super(private_view);
        ButterKnife.bind(this, private_view);
    }

    @Override
    public void bind(int position, int columns, int story_count,
                     Story s, boolean show_details, View.OnClickListener listener) {
        Context context = itemView.getContext();
        Resources resources = context.getResources();
        // The cast throws ClassCastException for any Story that is not a DeprecatedMessageStory.
        story = (DeprecatedMessageStory)s;

        Image.loadBandImageIntoBubbleHeader(mImage, story.getBandImageId());
        // Milliseconds are divided by 1000 to pass seconds, and integer division drops the
        // remainder, so 1500 ms becomes 1 s.
        mStoryDate.setText(TextFormatter.formatStoryDate(resources, story.getStoryDateMillis() / 1000L));

        //only the 'thanks' text is displayed
        mTitle.setVisibility(View.GONE);
        mThanksTitle.setVisibility(View.VISIBLE);
        mStoryDate.setVisibility(View.GONE);
        mTypeIcon.setVisibility(View.GONE);
    }

    @Override
    public Story getStory() {
        return story;
    }

}
