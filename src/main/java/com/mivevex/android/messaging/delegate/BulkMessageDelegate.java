package com.mivevex.android.messaging.delegate;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.mivevex.android.R;
import com.mivevex.android.home.delegate.StoryDelegate;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

/**
 * {@link StoryDelegate} that handles a bulk message story
 */
public class BulkMessageDelegate implements StoryDelegate {
    @Override
    public boolean handlesStory(Story story) {
        // Takes message stories that are neither release nor thanks stories.
        return story instanceof DeprecatedMessageStory && !((DeprecatedMessageStory)story).isReleaseStory() && !((DeprecatedMessageStory)story).isThanksStory();
    }

    @Override
    public int getCount(Story story) {
        // Rows run from 0 with no gaps, so the map size is the row count. The map is rebuilt on
        // every call.
        return getIndexViewTypes(story).size();
    }

    @Override
    public int getViewType(Story story, int index) {
        SparseIntArray indexViewTypes = getIndexViewTypes(story);
        return indexViewTypes.get(index);
    }

    /**
     * Maps the row indices of the story to their view types.
     * @return A SparseIntArray in which the key is the row index and the value is the view type
     */
    private SparseIntArray getIndexViewTypes(Story story) {
        // Capacity 5 covers the most rows: header, text, image, video, footer.
        SparseIntArray result = new SparseIntArray(5);
        DeprecatedMessageStory sms = (DeprecatedMessageStory) story;
        int currentIndex = 0;

        //header
        result.put(currentIndex++, R.id.bulk_message_header);

        //write-on type message
        if (!TextUtils.isEmpty(sms.getMessage())) {
            result.put(currentIndex++, R.id.bulk_message_text);
        }

        //image
        if (sms.getMessageImageId() != null) {
            result.put(currentIndex++, R.id.bulk_message_image);
        }

        //video
        if (sms.isVideoStory()) {
            result.put(currentIndex++, R.id.bulk_message_video);
        }

        //footer
        injectFooterElements(currentIndex++, result);

        return result;
    }

    private int injectFooterElements(int nextRowNumber, SparseIntArray rowsToViewTypes){
        rowsToViewTypes.put(nextRowNumber++, R.id.bulk_message_footer_comments);
        return nextRowNumber;
    }
}
