/*
 * Carries the story groups received as older stories. Both constructors allow null, so callers of
 * groups() must handle a null collection.
 */
package com.mivevex.android.home.event;

import android.support.annotation.Nullable;

import com.mivevex.tellato.home.data.StoryGroup;

import java.util.Collection;

public class OlderStoriesReceivedEvent {
  private final Collection<StoryGroup> mGroups;

  public OlderStoriesReceivedEvent() {
    // Delegates with null, so this form reports no groups at all.
    this(null);
  }

  public OlderStoriesReceivedEvent(@Nullable Collection<StoryGroup> storyGroups) {
    mGroups = storyGroups;
  }

  @Nullable
  public Collection<StoryGroup> groups() {
    return mGroups;
  }
}
