/*
 * Supplies a one-group, one-row adapter that FeedAdapter forwards to while a feed or messages tab
 * has no stories. The static factory picks a layout resource for the category. That resource id is
 * also the only view type, and onCreateViewHolder inflates it directly. The holder it creates is
 * kept, so setDone can later fade that holder's done container in or out. Binding calls
 * Holder.update, which fills the suggested-fans list and fetches suggestions first when the cached
 * response has none. The done button asks the home controller to refresh the category the adapter
 * was built for.
 */
package com.mivevex.android.home;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.TextView;

import co.jasonwyatt.srml.SRML;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.home.view.FeedViewHolder;
import com.mivevex.android.home.widget.SharedViewPool;
import com.mivevex.android.shared.GroupedRecyclerViewAdapter;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

public class EmptyStateAdapter extends GroupedRecyclerViewAdapter<FeedViewHolder> {

  private final int mLayout;
  private final StoryGroup mCategory;

  /**
   * Last holder made by onCreateViewHolder. It is null until the RecyclerView first asks for a
   * view, so earlier setDone calls are dropped.
   */
  private Holder mHolder;

  /**
   * Private, so every instance comes from getAdapter, which pairs each category with its layout.
   */
  private EmptyStateAdapter(@LayoutRes int layout, StoryGroup category) {
    super();
    mLayout = layout;
    mCategory = category;
  }

  @Override
  public int getGroupCount() {
    return 1;
  }

  @Override
  public int getChildCount(int groupIndex) {
    return 1;
  }

  @Override
  public int getChildViewType(int groupIndex, int childIndex) {
    // The layout resource id serves as the single view type; onCreateViewHolder does not read
    // viewType and inflates mLayout anyway.
    return mLayout;
  }

  @Override
  public void onBindChildViewHolder(FeedViewHolder holder, int groupIndex, int childIndex) {
    // Holder.update reads none of these arguments, so passing no story and no playables source has
    // no effect on what it shows.
    holder.update(childIndex, groupIndex, getItemCount(), null, null);
  }

  @Override
  public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inf = LayoutInflater.from(parent.getContext());

    try {
      mHolder = new Holder(inf.inflate(mLayout, parent, false), mCategory);
    } catch (OutOfMemoryError oome) {
      BCLog.defaultLog.w(oome, "Trying to inflate empty state adapter view....");
      Controllers.imager().onLowMemory();
      System.gc();
      mHolder = new Holder(inf.inflate(mLayout, parent, false), mCategory);
    }

    return mHolder;
  }

  @Nullable
  public static EmptyStateAdapter getAdapter(StoryGroup category) {
    if (HomeTabInfo.isMemberOfType(category, HomeTabInfo.FEED_TYPES)) {
      return new EmptyStateAdapter(R.layout.feed_empty_state_fan_activity, category);
    } else if (HomeTabInfo.isMemberOfType(category, HomeTabInfo.MESSAGES_TYPES)) {
      return new EmptyStateAdapter(R.layout.feed_empty_state_message_inbox, category);
    }

    return null;
  }

  /**
   * Only the most recently created holder is affected.
   */
  public void setDone(boolean done) {
    if (mHolder != null) {
      mHolder.setDone(done);
    }
  }

  private static class Holder extends FeedViewHolder {
    /**
     * Fade currently running on the done container, kept so the next setDone can cancel it before
     * starting another.
     */
    ViewPropertyAnimator mDoneAnimator;

    Holder(View itemView, final StoryGroup groupToRefresh) {
      super(itemView);

      Context c = itemView.getContext();
      Resources res = itemView.getResources();

      // Each intro text view is optional because the two layouts need not contain the same views;
      // only the views present receive their string.
      TextView intro = itemView.findViewById(R.id.intro_artists);
      if (intro != null) {
        intro.setText(SRML.getString(c, R.string.feed_empty_state_new_releases));
      }

      intro = itemView.findViewById(R.id.intro_genres);
      if (intro != null) {
        intro.setText(SRML.getString(c, R.string.feed_empty_state_discover));
      }

      intro = itemView.findViewById(R.id.intro_suggestions);
      if (intro != null) {
        intro.setText(SRML.getString(c, R.string.feed_empty_state_fan_activity));
      }

      Button done = itemView.findViewById(R.id.done);
      if (done != null) {
        // The click refreshes the category captured when the holder was built, not whatever tab is
        // current.
        done.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Controllers.home().updateStoryGroups(groupToRefresh);
          }
        });
      }
    }

    @Override
    public void update(int row, int storyIndex, int storyCount, Story story, PlayablesSource playablesSource) {
      // The suggestions list is looked up on every bind, and a layout without it skips all
      // suggestion work.
      RecyclerView suggestedFansRecycler = itemView.findViewById(R.id.suggestions);
      Context c = itemView.getContext();

      if(suggestedFansRecycler != null) {
        // With no cached suggestions, they are fetched first and the list is configured on the
        // main thread once the promise resolves; otherwise it is configured at once from the
        // cached response.
        if(Controllers.home().getSuggestedFansResponse().getSuggestions().isEmpty()){
          Controllers.home().updateFanSuggestions().done(new Promise.MainThreadDoneListener<Void>() {
            @Override
            public void onPromiseDoneMain(Void data) {
              if(itemView.getContext() != null) {
                // Looked up again because the callback runs later and only has access to itemView.
                RecyclerView suggestedFansRecycler = itemView.findViewById(R.id.suggestions);
                // 15 is the firstItemPaddingDp argument, which FanSuggestionsAdapter applies only
                // to the row at position 0.
                FanSuggestionsAdapter adapter = new FanSuggestionsAdapter(Controllers.home().getSuggestedFansResponse().getSuggestions(), 15);
                suggestedFansRecycler.setRecycledViewPool(SharedViewPool.getInstance());
                suggestedFansRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                suggestedFansRecycler.setNestedScrollingEnabled(false);
                suggestedFansRecycler.setHasFixedSize(true);
                suggestedFansRecycler.setAdapter(adapter);
              }
            }
          });
        }
        else {
          FanSuggestionsAdapter adapter = new FanSuggestionsAdapter(
                  Controllers.home().getSuggestedFansResponse().getSuggestions(), 15);
          // Sharing one recycled-view pool lets suggestion rows be reused across lists, and
          // turning off nested scrolling leaves scroll handling to the enclosing feed.
          suggestedFansRecycler.setRecycledViewPool(SharedViewPool.getInstance());
          suggestedFansRecycler.setLayoutManager(new LinearLayoutManager(c, LinearLayoutManager.HORIZONTAL, false));
          suggestedFansRecycler.setNestedScrollingEnabled(false);
          suggestedFansRecycler.setHasFixedSize(true);
          suggestedFansRecycler.setAdapter(adapter);
        }
      }
    }

    /**
     * The empty state shows no story, so this is always null.
     */
    @Override @Nullable public Story getStory() {
      return null;
    }

    public void setDone(boolean done) {
      // A layout without the container makes this a no-op.
      View doneContainer = itemView.findViewById(R.id.done_container);
      if (doneContainer != null) {
        // A container that is not yet visible is shown at alpha 0 so the fade starts from
        // transparent; setDone(false) on such a container leaves it visible but fully transparent.
        if (doneContainer.getVisibility() != View.VISIBLE) {
          doneContainer.setVisibility(View.VISIBLE);
          doneContainer.setAlpha(0f);
        }

        // Cancelling first stops two fades from running at once; the new fade starts from whatever
        // alpha the old one reached.
        if (mDoneAnimator != null) {
          mDoneAnimator.cancel();
        }

        mDoneAnimator = doneContainer.animate().alpha(done ? 1f : 0f);
        mDoneAnimator.start();
      }
    }
  }
}
