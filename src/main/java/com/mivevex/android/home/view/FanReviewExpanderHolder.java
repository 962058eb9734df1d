/*
 * Binds the row that expands a story's supporter list. Each bind attaches a new click listener
 * that asks the story's supporters manager to show all entries. The same button is clicked during
 * monkey test runs.
 */
package com.mivevex.android.home.view;

import android.support.annotation.Nullable;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

import java.lang.ref.WeakReference;

public class FanReviewExpanderHolder extends FeedViewHolder implements MonkeyableHolder {

  public static final int VIEW_TYPE = R.id.feed_story_collected_by_expander;
  public static final int LAYOUT = R.layout.feed_collected_by_expander;

  private Story mStory;

  /**
   * Holds the manager through a weak reference, so the listener attached to the view does not keep
   * it alive. If the manager has been collected, a click does nothing.
   */
  private static class ExpandListener implements View.OnClickListener {
    private final WeakReference<SupportersManager> mManager;

    public ExpandListener(SupportersManager manager) {
      mManager = new WeakReference<>(manager);
    }

    @Override
    public void onClick(View v) {
      SupportersManager manager = mManager.get();
      if (manager != null) {
        manager.setShowAll(true);
      }
    }
  }

  public FanReviewExpanderHolder(View container) {
    super(container);
  }

  @Override
  public void update(int row, int childPosition, int childCount, Story story, PlayablesSource playablesSource) {
    mStory = story;
    // The listener replaces any listener left by a previous bind, so a recycled row always expands
    // the current story's manager. A null manager gives a listener that ignores clicks.
    itemView.findViewById(R.id.expansion_button).setOnClickListener(new ExpandListener(Controllers.home().getSupportersManager(story)));
  }

  @Nullable
  @Override
  public Story getStory() {
    return mStory;
  }

  @Override
  public void monkeyTestAction(MonkeyController monkey) {
    itemView.findViewById(R.id.expansion_button).performClick();
  }
}
