/*
 * Binds the header row shown above a story's supporter list. The title defaults to a fixed
 * "supported by" string, and for followee subscription stories that have a supporters manager it
 * is replaced by a plural label chosen from the manager's supporter count.
 */
package com.mivevex.android.home.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.tellato.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

public class CollectedByHeaderHolder extends FeedViewHolder {

  public static final int VIEW_TYPE = R.id.feed_story_collected_by_header;
  public static final int LAYOUT = R.layout.feed_collected_by_header;

  private final TextView mTitleView;
  private Story mStory;

  public CollectedByHeaderHolder(View container) {
    super(container);
    mTitleView = (TextView)container.findViewById(R.id.title);
  }

  @Override
  public void update(int row, int childPosition, int childCount, Story story, PlayablesSource playablesSource) {
    mStory = story;
    Context c = itemView.getContext();
    // The 12dp top padding is reapplied on every bind, so the header spacing stays the same
    // however the recycled view was last used.
    int headerPaddingTop = (int) Controllers.views().dipToPixels(12f);
    itemView.findViewById(R.id.title).setPadding(0, headerPaddingTop, 0, 0);
    // The default text is set first so that a recycled holder never keeps the plural label from a
    // previous story when this story does not qualify.
    mTitleView.setText(R.string.supported_by);
    if (story instanceof FolloweeSubscriptionStory) {
      FolloweeSubscriptionStory s = (FolloweeSubscriptionStory)story;
      SupportersManager manager = Controllers.home().getSupportersManager(story);
      Resources r = c.getResources();
      if (manager != null) {
        // An empty service name selects the subscribers plural and any other name selects
        // supporters. The count passed here only picks the plural form; no format arguments are
        // given, so no number is inserted into the string.
        mTitleView.setText(r.getQuantityString(TextUtils.isEmpty(s.getServiceName()) ? R.plurals.subscribers : R.plurals.supporters, manager.getSupportersCount()));
      }
    }
  }

  @Nullable
  @Override
  public Story getStory() {
    return mStory;
  }
}
