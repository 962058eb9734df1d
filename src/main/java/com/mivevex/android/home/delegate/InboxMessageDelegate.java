/*
 * Gives each InboxMessageStory exactly one adapter row of the inbox message view type, whatever
 * index is asked for.
 */
package com.mivevex.android.home.delegate;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.Story;

public class InboxMessageDelegate implements StoryDelegate {
  public boolean handlesStory(Story story) {
    return story instanceof InboxMessageStory;
  }

  public int getCount(Story story) {
    return 1;
  }

  public int getViewType(Story story, int index) {
    return R.id.inbox_message;
  }
}
