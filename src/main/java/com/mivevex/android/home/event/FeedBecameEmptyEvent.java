/*
 * Immutable notice naming the story group whose feed became empty, stored exactly as passed in.
 */
package com.mivevex.android.home.event;

import com.mivevex.tellato.home.data.StoryGroup;

public class FeedBecameEmptyEvent {
  private final StoryGroup mStoryGroup;

  public FeedBecameEmptyEvent(StoryGroup storyGroup) {
    mStoryGroup = storyGroup;
  }

  public StoryGroup getStoryGroup() {
    return mStoryGroup;
  }
}
