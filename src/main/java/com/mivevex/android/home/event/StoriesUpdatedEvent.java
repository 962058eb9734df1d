/*
 * Reports updated story groups. The no-argument form stores null, so callers of groups() must
 * handle null.
 */
package com.mivevex.android.home.event;

import android.support.annotation.Nullable;

import com.mivevex.tellato.home.data.StoryGroup;

import java.util.Collection;

public class StoriesUpdatedEvent {
  private final Collection<StoryGroup> mGroups;

  public StoriesUpdatedEvent() {
    mGroups = null;
  }

  public StoriesUpdatedEvent(@Nullable Collection<StoryGroup> groups) {
    mGroups = groups;
  }

  @Nullable
  public Collection<StoryGroup> groups() {
    return mGroups;
  }
}
