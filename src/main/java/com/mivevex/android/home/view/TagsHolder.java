/*
 * Binds a feed row that shows a story's tags in a TagsLayout and lets the monkey test runner tap
 * one of them. update stores the story and fills or empties the tags layout, and getStory returns
 * that stored story. setBackground is called separately to style the row's background view.
 */
package com.mivevex.android.home.view;

import android.support.annotation.Nullable;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.generated.Controllers;

import java.util.List;

public class TagsHolder extends FeedViewHolder implements MonkeyableHolder
{
    public static final int LAYOUT = R.layout.feed_tags_view;
    public static final int VIEW_TYPE = R.id.feed_story_tags;

    /**
     * Background view found by id in the constructor; setBackground changes its resource and
     * padding.
     */
    private final View mBackground;
    private final TagsLayout mTagsLayout;
    /**
     * Last story passed to update; null until update has run once.
     */
    private Story mStory;

    public TagsHolder(View itemView)
    {
        super(itemView);
        mTagsLayout = (TagsLayout)itemView.findViewById(R.id.tags_layout);
        mBackground = itemView.findViewById(R.id.background);
    }

    @Override
    public void update(int adapterPosition, int positionInGroup, int groupSize, Story story, PlayablesSource playablesSource)
    {
        mStory = story;

        // The cast assumes every story bound here is a TalreviaStory; any other Story type throws
        // ClassCastException.
        TalreviaStory tstory = (TalreviaStory)story;
        List<Tag> tags = tstory.getTags();
        // An empty list collapses the layout: padding goes to zero and earlier children are
        // removed, so a recycled holder shows no stale tags.
        if (tags.isEmpty())
        {
            mTagsLayout.setPadding(0, 0, 0, 0);
            mTagsLayout.removeAllViews();
        }
        else
        {
            // The 10dp top padding applies only when there are tags to show.
            mTagsLayout.setPadding(0, (int)Controllers.views().dipToPixels(10), 0, 0);
            mTagsLayout.setTags(tags);
            // Every tag tap in this row reports under the same event name.
            mTagsLayout.setTapEvent("discover_feed_tag_tap");
        }
    }

    @Nullable
    @Override
    public Story getStory()
    {
        return mStory;
    }

    public void setBackground(int backgroundResource)
    {
        mBackground.setBackgroundResource(backgroundResource);

        // Padding is set after the resource because setting a background can change a view's
        // padding, and this order keeps the inset: 15dp on left, right and bottom, none on top.
        int contentInset = (int)Controllers.views().dipToPixels(15f);
        mBackground.setPadding(contentInset, 0, contentInset, contentInset);
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey)
    {
        // Clicks one randomly chosen tag child, if any.
        if (mTagsLayout.getChildCount() > 0)
        {
            mTagsLayout.getChildAt(monkey.random(mTagsLayout.getChildCount())).performClick();
        }
    }
}
