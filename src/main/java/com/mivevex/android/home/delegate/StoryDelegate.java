/*
 * Contract for laying out a story: claim it, count its rows, and give each row's view type.
 */
package com.mivevex.android.home.delegate;

import com.mivevex.tellato.home.data.story.Story;

public interface StoryDelegate {
  boolean handlesStory(Story story);

  int getCount(Story story);

  int getViewType(Story story, int index);
}
