/*
 * Rows that can report the story they currently display.
 */
package com.mivevex.android.home.view;

import android.support.annotation.Nullable;

import com.mivevex.tellato.home.data.story.Story;

public interface StoryContainerHolder {
  @Nullable
  Story getStory();
}
