package com.mivevex.android.messaging.delegate;

import android.util.SparseIntArray;

import com.mivevex.android.R;
import com.mivevex.android.home.delegate.StoryDelegate;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.util.TextUtils;

/**
 * {@link StoryDelegate} that handles displaying a release story
 */
public class ReleaseDelegate implements StoryDelegate {
    @Override
    public boolean handlesStory(Story story) {
        // Takes any message story flagged as a release, whatever its other flags.
        return story instanceof DeprecatedMessageStory && ((DeprecatedMessageStory)story).isReleaseStory();
    }

    @Override
    public int getCount(Story story) {
        // Rows run from 0 with no gaps, so the size is the row count: 5 with message text, 4
        // without.
        return getIndexViewTypes(story).size();
    }

    @Override
    public int getViewType(Story story, int index) {
        SparseIntArray indexViewTypes = getIndexViewTypes(story);
        return indexViewTypes.get(index);
    }

    /**
     * Maps the row indices of the story to their view types.
     *
     * @return A SparseIntArray in which the key is the row index and the value is the view type
     */
    private SparseIntArray getIndexViewTypes(Story story) {
        // Capacity 5 is the most rows this story has.
        SparseIntArray result = new SparseIntArray(5);
        DeprecatedMessageStory sms = (DeprecatedMessageStory) story;
        int currentIndex = 0;

        //header
        result.put(currentIndex++, R.id.bulk_message_header);

        //write-on type message
        if (!TextUtils.isEmpty(sms.getMessage())) {
            result.put(currentIndex++, R.id.bulk_message_text);
        }

        //album art
        result.put(currentIndex++, R.id.message_release_talrevia_art);

        //talrevia details
        result.put(currentIndex++, R.id.release_message_talrevia_details);

        //footer
        result.put(currentIndex++, R.id.bulk_message_footer_comments);

        return result;
    }
}
