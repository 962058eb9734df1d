/*
 * Binds a feed row holding a horizontal, nested list of suggested fans. The constructor configures
 * the inner list once. Each bind then gives it a new adapter built from the story's suggestions
 * and shows the section title unless the row is at child position 0 or below.
 */
package com.mivevex.android.home.view;

import android.support.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.home.FanSuggestionsAdapter;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.home.widget.SharedViewPool;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.shared.widget.recyclerview.DisableParentScrollListener;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.SuggestedFansStory;

public class SuggestedFansHolder extends FeedViewHolder implements StoryContainerHolder {

  public static final int VIEW_TYPE = R.id.feed_story_fan_suggestions;
  public static final int LAYOUT = R.layout.feed_suggested_fans_holder;

  private Story mStory;

  public SuggestedFansHolder(View container) {
    super(container);
    RecyclerView suggestedFansRecycler = (RecyclerView)container.findViewById(R.id.suggestions);
    // The inner list uses the feed-wide shared view pool, so its cards can be reused across
    // separate suggestion rows.
    suggestedFansRecycler.setRecycledViewPool(SharedViewPool.getInstance());
    suggestedFansRecycler.setLayoutManager(new MonkeyLinearLayoutManager(container.getContext(), LinearLayoutManager.HORIZONTAL, false));
    // The touch listener is attached so that horizontal drags inside the list do not also scroll
    // the parent feed.
    suggestedFansRecycler.addOnItemTouchListener(new DisableParentScrollListener());
  }

  @Override
  public void update(int row, int childPosition, int childCount, Story story, PlayablesSource playablesSource) {
    mStory = story;
    RecyclerView suggestedFansRecycler = (RecyclerView)itemView.findViewById(R.id.suggestions);
    if (story instanceof SuggestedFansStory) {
      // A new adapter is created on every bind and passed the constant 4 alongside the
      // suggestions. Stories of other types leave the previous adapter in place.
      FanSuggestionsAdapter adapter = new FanSuggestionsAdapter(((SuggestedFansStory)story).getSuggestedFans(), 4);
      suggestedFansRecycler.setNestedScrollingEnabled(false);
      suggestedFansRecycler.setAdapter(adapter);
    }
    // For example, a childPosition of 0 hides the title and a childPosition of 2 shows it.
    itemView.findViewById(R.id.suggestions_title).setVisibility(childPosition <= 0 ? View.GONE : View.VISIBLE);
  }

  @Nullable
  @Override
  public Story getStory() {
    return mStory;
  }
}
