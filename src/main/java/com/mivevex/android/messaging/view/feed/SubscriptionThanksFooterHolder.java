/*
 * Footer under a subscription thank-you message in the feed. Each update fills one line from a
 * string resource, using the story's time shown relative to now and the band's name. The last
 * bound story is kept for getStory().
 */
package com.mivevex.android.messaging.view.feed;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.home.view.FeedViewHolder;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.MessageStory;

public class SubscriptionThanksFooterHolder extends FeedViewHolder {
  public static final int LAYOUT = R.layout.feed_subscription_thanks_footer;
  public static final int VIEW_TYPE = R.id.feed_story_thanks_footer;

  private final PlayerApplication mApp;
  private final TextView mText;

  private MessageStory mStory;

  public SubscriptionThanksFooterHolder(View rootView) {
    super(rootView);
    // Casting the application context fails unless the app's Application class is
    // PlayerApplication.
    mApp = (PlayerApplication)rootView.getContext().getApplicationContext();
    // The text view is looked up once per holder, so update() does no view search on each bind.
    mText = (TextView)rootView.findViewById(R.id.footer_text);
  }

  @Override
  public void update(int row, int storyIndex, int storyCount, Story story, PlayablesSource playablesSource) {
    // The story must be a MessageStory, or this cast throws.
    mStory = (MessageStory)story;
    mText.setText(mApp.
        getString(R.string.subscription_thanks_footer,
            Utils.relativeTime(itemView.getResources(), story.getStoryDateMillis() / 1000),
            mStory.getBandName()));
  }

  @Nullable
  @Override
  public Story getStory() {
    // Returns null until the first update().
    return mStory;
  }
}
