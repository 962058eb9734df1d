/*
 * Fills the header of a featured story with a type label, a relative date and, when one can be
 * found, a genre name. bind stores the story and calls bindHeader. The genre name comes from the
 * discover service's lookup by the story's genre id. Playback events are ignored.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.HomeGenreItem;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.FeaturedStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.Story;

import textutil.TextFormatter;
import storybinding.PlaybackEvent;
import storybinding.StoryBindable;
import services.AppServices;

/** Header item for featured stories */
public class FeaturedTalreviaHeaderHolder extends StoryViewHolder implements StoryBindable {

    private Story story;

    @BindView(R.id.story_type) TextView mStoryType;
    @BindView(R.id.story_date) TextView mStoryDate;
    @BindView(R.id.story_genre) TextView mStoryGenre;

    public FeaturedTalreviaHeaderHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(int position, int type, int spanSize, Story story, boolean last, View.OnClickListener showAll) {
        this.story = story;
        bindHeader(story);
    }

    @Override
    public Story getStory() {
        return story;
    }

    public void bindHeader(Story story) {
        // Only new-and-notable and album-of-the-day stories set the type label; other types leave
        // its text as it was.
        if (story instanceof NewNotableStory) {
            mStoryType.setText(R.string.feed_story_type_newnotable);
        } else if (story instanceof AlbumOfTheDayStory) {
            mStoryType.setText(R.string.feed_story_type_aotd);
        }
        // The story time is in milliseconds and is divided by 1000 to pass seconds, so 90,000 ms
        // becomes 90.
        mStoryDate.setText(TextFormatter.formatRelativeDate(view.getResources(), story.getStoryDateMillis() / 1000));
        // Hidden first so that a recycled view does not keep an earlier story's genre when this
        // story has none.
        mStoryGenre.setVisibility(View.GONE);

        // Every story bound here must be a FeaturedStory, or this cast throws ClassCastException.
        FeaturedStory featuredTalreviaStory = (FeaturedStory) story;
        // A genre id of zero or below, or one the lookup cannot find, leaves the genre hidden.
        if (featuredTalreviaStory.getGenreId() > 0) {
            HomeGenreItem genre = AppServices.discover().findGenre(featuredTalreviaStory.getGenreId());
            if (genre != null) {
                mStoryGenre.setText(genre.getDisplayName());
                mStoryGenre.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onEvent(PlaybackEvent __) {
        return;
    }
}
