/*
 * Adapts a message story for the TalreviaInfoHolder base by wrapping it in TalreviaData.
 * toTalreviaData requires a DeprecatedMessageStory; the cast throws for any other Story type.
 */
package app.messaging.stories;

import android.view.View;

import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

import app.feed3.TalreviaInfoHolder;

/**
 * View holder item for message story
 */
public class MessageStoryItemHolder extends TalreviaInfoHolder {
    public MessageStoryItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public TalreviaData toTalreviaData(Story baseStory) {
        DeprecatedMessageStory story = (DeprecatedMessageStory)baseStory;
        return new TalreviaData(story);
    }
}
