/*
 * Shows release details for a message story by building the shared details model from the
 * MessageStory.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.home.view.TalreviaDetailsHolder;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.MessageStory;

public class ReleaseMessageDetailsHolder extends TalreviaDetailsHolder {
  public static final int VIEW_TYPE = R.id.release_message_talrevia_details;

  public ReleaseMessageDetailsHolder(View rootView) {
    super(rootView);
  }

  @Override
  protected TalreviaDetailsHolder.Details getDetails(Story story) {
    // The cast requires a MessageStory. Any other story type throws ClassCastException.
    MessageStory ms = (MessageStory)story;
    return new TalreviaDetailsHolder.Details(ms);
  }
}
