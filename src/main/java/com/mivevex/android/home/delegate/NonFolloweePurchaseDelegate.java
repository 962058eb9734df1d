/*
 * Lays out a NonFolloweePurchaseStory as two rows: a story header at index 0, then the fan details
 * block at index 1. getCount and getViewType both rebuild the shared map on each call.
 */
package com.mivevex.android.home.delegate;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.Story;

import java.util.HashMap;
import java.util.Map;

public class NonFolloweePurchaseDelegate implements StoryDelegate {
  /**
   * Shared across calls and cleared on each rebuild, so it only describes the latest story asked
   * about.
   */
  private final Map<Integer, Integer> mIndexViewTypes = new HashMap<>();

  public boolean handlesStory(Story story) {
    return story instanceof NonFolloweePurchaseStory;
  }

  public int getCount(Story story) {
    return getIndexViewTypes((NonFolloweePurchaseStory)story).size();
  }

  public int getViewType(Story story, int index) {
    // An index other than 0 or 1 gets null from the map, and unboxing that null throws
    // NullPointerException.
    return getIndexViewTypes((NonFolloweePurchaseStory)story).get(index);
  }

  private Map<Integer, Integer> getIndexViewTypes(NonFolloweePurchaseStory story) {
    mIndexViewTypes.clear();

    int i = 0;

    // header
    mIndexViewTypes.put(i++, R.id.feed_story_header);

    // fan block
    mIndexViewTypes.put(i++, R.id.feed_story_fan_details);

    return mIndexViewTypes;
  }
}
