/*
 * Shows the text of a subscription thank-you message in the feed, with links in it made tappable.
 * The last bound story is kept for getStory().
 */
package com.mivevex.android.messaging.view.feed;

import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.home.view.FeedViewHolder;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.MessageStory;

public class SubscriptionThanksMessageHolder extends FeedViewHolder {
  public static final int LAYOUT = R.layout.feed_subscription_thanks;
  public static final int VIEW_TYPE = R.id.feed_story_thanks_message;

  private final TextView mMessageText;

  private MessageStory mStory;

  public SubscriptionThanksMessageHolder(View rootView) {
    super(rootView);
    mMessageText = (TextView)rootView.findViewById(R.id.artist_message);
  }

  @Override
  public void update(int row, int storyIndex, int storyCount, Story story, PlayablesSource playablesSource) {
    // The story must be a MessageStory, or this cast throws.
    mStory = (MessageStory)story;
    mMessageText.setText(Utils.linkifyText(mStory.getMessage(), false));
    // Without LinkMovementMethod, link spans would show but not respond to taps.
    mMessageText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Nullable
  @Override
  public Story getStory() {
    // Returns null until the first update().
    return mStory;
  }
}
