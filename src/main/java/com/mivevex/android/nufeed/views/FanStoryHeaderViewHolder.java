/*
 * Binds the header of a fan story. It shows a title built from the story, and tapping the title
 * opens the fan's profile. It also sets a fixed follower type icon and keeps the share icon and
 * debug label hidden.
 */
package com.mivevex.android.nufeed.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.Constants;
import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.util.FeedUtils;

public class FanStoryHeaderViewHolder extends ViewHolder {

    public static final int LAYOUT = R.layout.feed_fan_story_header;
    public static final int TYPE = AdapterViewTypes.FAN_STORY_HEADER_VIEW;

    private static final boolean SHOW_DEBUG_HEADER = false;

    private final ImageView mTypeIcon, mShareIcon;
    private final TextView mTitle, mDebugType;
    
    public FanStoryHeaderViewHolder(View rootView, FeedStory story) {
        super(rootView, story);

        mTypeIcon = (ImageView) rootView.findViewById(R.id.type_icon);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mShareIcon = (ImageView) rootView.findViewById(R.id.share);
        mDebugType = (TextView) rootView.findViewById(R.id.debug_story_type);
    }

    @Override
    protected void updateView(final FeedStory story) {

        mTitle.setText(FeedUtils.buildStoryTitle(story));
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile of the story's fan through the TellaTo singleton rather than
                // through the application's view helpers.
                TellaTo.getInstance().openFanProfile(story.fan.fanId, false);
            }
        });

        int iconId = R.drawable.feed_icon_follower;
        mShareIcon.setVisibility(View.GONE);

        // The icon never varies with the story; iconId is always the follower drawable.
        mTypeIcon.setImageDrawable(mTypeIcon.getContext().getResources().getDrawable(iconId));

        if (Constants.DEVELOPMENT) {
        }
        mDebugType.setVisibility(View.GONE);


    }

}
