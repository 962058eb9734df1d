package com.mivevex.android.messaging.delegate;

import com.mivevex.android.R;
import com.mivevex.android.home.delegate.StoryDelegate;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

import java.util.HashMap;
import java.util.Map;

/**
 * Thank-you message stories always take the same three rows; the story's content never changes the
 * layout.
 */
public class SubscriptionThankYouDelegate implements StoryDelegate {
    @Override
    public boolean handlesStory(Story story) { return story instanceof DeprecatedMessageStory && ((DeprecatedMessageStory)story).isThanksStory(); }

    @Override
    public int getCount(Story story) {
        // Always 3, because the rows do not depend on the story.
        return getIndexViewTypes(story).size();
    }

    @Override
    public int getViewType(Story story, int index) {
        Map<Integer, Integer> indexViewTypes = getIndexViewTypes(story);
        return indexViewTypes.get(index);
    }

    /**
     * Maps the row indices of the story to their view types.
     * @return A Map in which the key is the row index and the value is the view type
     */
    private Map<Integer, Integer> getIndexViewTypes(Story story) {
        // The story argument is unused here; the rows are header 0, thanks message 1 and footer 2.
        final Map<Integer, Integer> result = new HashMap<>();
        int currentIndex = 0;
        result.put(currentIndex++, R.id.feed_story_bubble_header);
        result.put(currentIndex++, R.id.feed_story_thanks_message);
        result.put(currentIndex++, R.id.feed_story_thanks_footer);
        return result;
    }
}
