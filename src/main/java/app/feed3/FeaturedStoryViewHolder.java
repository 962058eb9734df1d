/*
 * Shows the header of a featured feed card: a story-type label, the story date and, when one is
 * known, a genre name. bind stores the story so getStory can return it and then fills the three
 * text views, which the constructor looks up once from the item layout.
 */
package app.feed3;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.HomeGenreItem;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.FeaturedStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.Story;

import api.Controllers;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

public class FeaturedStoryViewHolder extends StoryViewHolder implements MonkeyHandler {

    public TextView storyTypeView;
    public TextView dateView;
    public TextView genreView;

    public Story story;

    public FeaturedStoryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View contentView) {
        storyTypeView = (TextView) contentView.findViewById(R.id.story_type);
        dateView = (TextView) contentView.findViewById(R.id.story_date);
        genreView = (TextView) contentView.findViewById(R.id.story_genre);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int viewType, int maxPaddingPx, int peekVisiblePx, Story story, boolean isFullBleed, View.OnClickListener onClickListener) {
        this.story = story;
        bindStory(story);
    }

    public void bindStory(Story story) {
        if (story instanceof NewNotableStory) {
            storyTypeView.setText(R.string.feed_story_type_newnotable);
        } else if (story instanceof AlbumOfTheDayStory) {
            storyTypeView.setText(R.string.feed_story_type_aotd);
        }
        // getStoryDateMillis is divided by 1000 because formatDate is given seconds;
        // 1,700,000,000,000 ms becomes 1,700,000,000.
        dateView.setText(Utils.formatDate(itemView.getResources(), story.getStoryDateMillis() / 1000));

        // The genre row is hidden at the start of each bind, so a recycled card never keeps an
        // earlier genre. It is shown only when the id is positive and the discover controller
        // returns an item for it. Any story that is not a FeaturedStory fails the cast below.
        genreView.setVisibility(View.GONE);
        FeaturedStory fs = (FeaturedStory) story;
        HomeGenreItem item = null;
        if (fs.getGenreId() > 0) {
            item = Controllers.getDiscoverController().getHomeGenre(fs.getGenreId());
        }
        if (item != null) {
            genreView.setText(item.getDisplayName());
            genreView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {

    }
}
