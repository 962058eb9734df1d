/*
 * Immutable notice naming the story group whose feed now has stories again, stored as passed.
 */
package com.mivevex.android.home.event;

import com.mivevex.tellato.home.data.StoryGroup;

public class FeedNoLongerEmptyEvent {
  private final StoryGroup mStoryGroup;

  public FeedNoLongerEmptyEvent(StoryGroup storyGroup) {
    mStoryGroup = storyGroup;
  }

  public StoryGroup getStoryGroup() {
    return mStoryGroup;
  }
}
