/*
 * Gives each SuggestedFansStory exactly one adapter row of the fan suggestions view type, whatever
 * index is asked for.
 */
package com.mivevex.android.home.delegate;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.SuggestedFansStory;

public class SuggestedFansDelegate implements StoryDelegate {
  public boolean handlesStory(Story story) {
    return story instanceof SuggestedFansStory;
  }

  public int getCount(Story story) {
    return 1;
  }

  public int getViewType(Story story, int index) {
    return R.id.feed_story_fan_suggestions;
  }
}
