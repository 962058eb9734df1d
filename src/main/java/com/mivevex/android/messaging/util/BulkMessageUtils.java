/*
 * Returns the stories from a list that match a given filter, for bulk message screens.
 */
package com.mivevex.android.messaging.util;

import android.support.annotation.NonNull;

import com.mivevex.tellato.home.data.StoryFilter;
import com.mivevex.tellato.home.data.story.Story;

import java.util.ArrayList;
import java.util.List;

public class BulkMessageUtils {
  /**
   * Builds a new list and leaves the input untouched, keeping input order. For example, [a, b, c]
   * with a filter that accepts a and c gives [a, c]. Empty input gives an empty list.
   */
  public static List<Story> filter(@NonNull List<Story> stories, @NonNull StoryFilter filter) {
    // The capacity is set to the input size, so the list never grows even when every story
    // matches.
    List<Story> result = new ArrayList<>(stories.size());
    for (Story s : stories) {
      if (filter.filter(s)) result.add(s);
    }
    return result;
  }
}
