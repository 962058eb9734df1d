/*
 * Drives the home feed RecyclerView, with one group per story; StoryDelegates decide each story's
 * child count and view types, and the grouped base class maps those onto flat positions. Stories
 * arrive asynchronously from the StorySource. The constructor observes the source's event target
 * and posts a first load to the main thread, and later loads run on resume and on story-update or
 * older-stories events. While a load returns no stories or fails, every count, type, create and
 * bind call goes to the on-deck EmptyStateAdapter, and a non-empty result switches back.
 * setIsLoading adds or removes an extra loading-indicator group.
 */
package com.mivevex.android.home;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.home.delegate.StoryDelegate;
import com.mivevex.android.home.event.FeedBecameEmptyEvent;
import com.mivevex.android.home.event.FeedNoLongerEmptyEvent;
import com.mivevex.android.home.event.OlderStoriesReceivedEvent;
import com.mivevex.android.home.event.StoriesUpdatedEvent;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.home.util.ViewHolderUtils;
import com.mivevex.android.home.view.FeedViewHolder;
import com.mivevex.android.shared.GroupedRecyclerViewAdapter;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FeedAdapter extends GroupedRecyclerViewAdapter<FeedViewHolder> implements Observer {

  private final StorySource mStorySource;
  private final PlayablesSource mPlayablesSource;

  private List<Story> mStories;
  /**
   * While non-null, the feed shows the empty state and the story list is ignored for layout.
   */
  private EmptyStateAdapter mEmptyStateAdapter;
  /**
   * Empty-state adapter given at construction and swapped into mEmptyStateAdapter whenever stories
   * run out or a load fails.
   */
  private final EmptyStateAdapter mEmptyStateAdapterOnDeck;

  private boolean mIsLoading;
  /**
   * Group index of the loading indicator while mIsLoading is true, and -1 after loading ends.
   */
  private int mLoadingIndex;

  private List<StoryDelegate> mDelegates;

  private OnStoriesLoadedCallback mOnStoriesLoadedCallback;

  public FeedAdapter(
          StorySource storySource,
          PlayablesSource playablesSource,
          EmptyStateAdapter emptyStateAdapter
  ) {
    super();

    mStorySource = storySource;
    mPlayablesSource = playablesSource;
    mStories = Collections.emptyList();
    mEmptyStateAdapterOnDeck = emptyStateAdapter;

    mDelegates = new ArrayList<>(3);

    mStorySource.getEventTarget().addObserver(this);

    // Posting the first load makes it run on the main thread after the constructor has returned.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        updateStories();
      }
    });
  }

  public StorySource getStorySource() {
    return mStorySource;
  }

  public void onResume() {
    updateStories();
  }

  public void addDelegate(StoryDelegate delegate) {
    mDelegates.add(delegate);
  }

  public boolean removeDelegate(StoryDelegate delegate) {
    return mDelegates.remove(delegate);
  }

  /**
   * Rebinds only rows whose view type is the comment-footer type, checking every flat position one
   * by one.
   */
  void updateCommentCountViews() {
    int count = getItemCount();
    for (int i = 0; i < count; i++) {
      if (getItemViewType(i) == R.id.bulk_message_footer_comments) {
        notifyItemChanged(i);
      }
    }
  }

  @Nullable
  private StoryDelegate findDelegate(Story story) {
    for (StoryDelegate delegate : mDelegates) {
      if (delegate.handlesStory(story)) {
        return delegate;
      }
    }

    return null;
  }

  @Override public int getGroupCount() {
    // Example: 5 stories while loading gives 6 groups.
    return mEmptyStateAdapter != null ? mEmptyStateAdapter.getGroupCount() :
        mIsLoading ? mStories.size() + 1 : mStories.size();
  }

  @Override public int getChildCount(int groupIndex) {
    int count;
    Story story;

    if (mEmptyStateAdapter != null) {
      count = mEmptyStateAdapter.getChildCount(groupIndex);
    } else if (!mIsLoading || groupIndex != mLoadingIndex) {
      // Groups after the loading indicator map to the story one index lower; with mLoadingIndex 2,
      // group 3 is story 2.
      if (mIsLoading && groupIndex > mLoadingIndex) {
        --groupIndex;
      }

      // An out-of-range story index is logged and counted as zero children instead of throwing.
      try {
        story = mStories.get(groupIndex);

        StoryDelegate delegate = findDelegate(story);
        if (delegate != null) {
          count = delegate.getCount(story);
        } else {
          count = 0;
        }
      } catch (IndexOutOfBoundsException ioobe) {
        BCLog.defaultLog.w(ioobe, "Index out of bounds in getChildCount, isloading:", mIsLoading,
            "loading index:", mLoadingIndex, "groupIndex:", groupIndex);
        count = 0;
      }
    } else {
      count = 1;
    }

    return count;
  }

  @Override public int getChildViewType(int groupIndex, int childIndex) {
    int viewType;
    if (mEmptyStateAdapter != null) {
      viewType = mEmptyStateAdapter.getChildViewType(groupIndex, childIndex);
    } else if (!mIsLoading || mLoadingIndex != groupIndex) {
      if (mIsLoading && groupIndex > mLoadingIndex) {
        --groupIndex;
      }

      Story story = mStories.get(groupIndex);

      StoryDelegate delegate = findDelegate(story);
      if (delegate != null) {
        viewType = delegate.getViewType(story, childIndex);
      } else {
        viewType = 0;
      }
    } else {
      // The loading group always has one child of the loading-indicator type.
      viewType = R.id.feed_loading_indicator;
    }

    return viewType;
  }

  @Override
  public void onBindChildViewHolder(FeedViewHolder holder, int groupIndex, int childIndex) {
    if (mEmptyStateAdapter != null) {
      mEmptyStateAdapter.onBindChildViewHolder(holder, groupIndex, childIndex);
    } else if (mIsLoading && mLoadingIndex == groupIndex) {
      // The loading row is bound with zero indices and no story; only the playables source is
      // passed.
      holder.update(0, 0, 0, null, mPlayablesSource);
    } else {
      int storyCount = mStories.size();
      // A group index at or beyond the story count is logged and the holder is left unbound.
      if (storyCount <= groupIndex) {
        BCLog.uiLog.e(new ArrayIndexOutOfBoundsException(groupIndex),
            "Attempted to display a non-existant story at index:", groupIndex,
            "when is_loading=", mIsLoading, "loading_index=", mLoadingIndex, "and num stories=",
            mStories.size());
        return;
      }
      Story story = mStories.get(groupIndex);

      // Binding a story reports it to the source as seen, and then the now-playing controller
      // re-checks its strategy.
      mStorySource.storyHasBeenSeen(story);

      holder.update(childIndex, groupIndex, storyCount, story, mPlayablesSource);
      Controllers.nowPlaying().checkStrategy();
    }
  }

  @Override public int getItemCount() {
    // While the empty state is active, its single row replaces the grouped count, so positions
    // match what its onCreate and bind calls expect.
    return mEmptyStateAdapter != null ? mEmptyStateAdapter.getItemCount() : super.getItemCount();
  }

  @Override public int getItemViewType(int position) {
    return mEmptyStateAdapter != null
        ? mEmptyStateAdapter.getItemViewType(position) : super.getItemViewType(position);
  }

  @Override public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (mEmptyStateAdapter != null) {
      return mEmptyStateAdapter.onCreateViewHolder(parent, viewType);
    } else {
      return ViewHolderUtils.createViewHolder(parent, viewType);
    }
  }

  private void updateStories() {
    mStorySource.getStories().done(new Promise.MainThreadDoneListener<List<Story>>() {
      @Override public void onPromiseDoneMain(List<Story> data) {
        // The list is replaced as a whole. An empty result installs the on-deck empty state only
        // if none is showing, and a non-empty one clears it. The whole dataset is then redrawn,
        // and listeners hear true even when the list is empty.
        mStories = data;

        if (data.isEmpty() && mEmptyStateAdapter == null) {
          mEmptyStateAdapter = mEmptyStateAdapterOnDeck;
        } else if (!data.isEmpty()) {
          mEmptyStateAdapter = null;
        }

        notifyDataSetChanged();
        triggerStoriesLoaded(true);
      }
    }).error(new Promise.MainThreadErrorListener() {
      @Override public void onPromiseErrorMain(String message, Throwable err) {
        BCLog.uiLog.e(err, "Could not fetch stories...");
        // On failure the feed is cleared, the empty state is shown and listeners hear false.
        mStories = Collections.emptyList();
        mEmptyStateAdapter = mEmptyStateAdapterOnDeck;
        notifyDataSetChanged();
        triggerStoriesLoaded(false);
      }
    });
  }

  public void setIsLoading(boolean isLoading) {
    // Ignored while the empty state is active, so no loading group is ever added to it.
    if (mEmptyStateAdapter != null) {
      return;
    }

    if (mIsLoading != isLoading) {
      // The group count is read before the flag changes, so the loading group goes after the last
      // story group; with 4 stories it lands at index 4.
      int groupCount = getGroupCount();

      mIsLoading = isLoading;
      if (mIsLoading) {
        mLoadingIndex = groupCount;
        notifyGroupInserted(mLoadingIndex);
      } else {
        // If the stored index no longer fits the current group count, the whole list is redrawn
        // instead of removing one group.
        if (mLoadingIndex > getGroupCount() || mLoadingIndex < 0) {
          // just reload the entire thing
          notifyDataSetChanged();
          mLoadingIndex = -1;
        } else {
          notifyGroupRemoved(mLoadingIndex);
          mLoadingIndex = -1;
        }
      }
    }
  }

  int getStoryIndex(Token targetStoryToken) {
    // A linear search by story token that returns the first matching index, or -1.
    int storyIndex = -1;
    for (int i = 0, len = mStories.size(); i < len; ++i) {
      if (mStories.get(i).getStoryToken().equals(targetStoryToken)) {
        storyIndex = i;
        break;
      }
    }
    if (storyIndex == -1) {
      return -1;
    }

    return storyIndex;
  }

  public int getStoryPosition(Token targetStoryToken) {
    int storyIndex = getStoryIndex(targetStoryToken);
    // An unknown token maps to position 0; a known one maps to the flat position of the story's
    // first child.
    return storyIndex != -1 ? getPosition(storyIndex, 0) : 0;
  }

  public void removeStory(FeedToken storyToken) {
    // The index found before the asynchronous removal is the group reported as removed once the
    // source returns the new list. An unknown token does nothing, and an emptied list switches to
    // the empty state.
    final int position = getStoryIndex(storyToken);
    if (position >= 0) {
      mStorySource.removeStory(storyToken).done(new Promise.MainThreadDoneListener<List<Story>>() {
        @Override public void onPromiseDoneMain(List<Story> data) {
          mStories = data;

          if (mStories.isEmpty()) {
            mEmptyStateAdapter = mEmptyStateAdapterOnDeck;
            notifyDataSetChanged();
          } else {
            notifyGroupRemoved(position);
          }
        }
      });
    }
  }

  @MainThread
  public void updateStory(Token storyToken, UpdateStoryCallback cb) {
    int position = getStoryIndex(storyToken);
    // Swaps the callback's result in at the same index and redraws that group. The story list is
    // changed in place, so it must be modifiable.
    if (position >= 0 && position < mStories.size()) {
      Story oldStory = mStories.get(position);
      mStories.remove(position);
      mStories.add(position, cb.updateStory(oldStory));
      notifyGroupChanged(position);
    }
  }

  @Override public void update(Observable o, Object data) {
    // Update events and older-stories events both trigger a full reload through updateStories.
    if (data instanceof StoriesUpdatedEvent) {
      updateStories();
    }

    if (data instanceof OlderStoriesReceivedEvent) {
      updateStories();
    }

    if (data instanceof SupportersManager.ShowAllEvent) {
      // The event item is cast to TalreviaStory and fails on any other type. Only the first equal
      // story is redrawn.
      TalreviaStory story = (TalreviaStory) ((SupportersManager.ShowAllEvent) data).getItem();

      for (int i = 0, len = mStories.size(); i < len; ++i) {
        if (mStories.get(i).equals(story)) {
          notifyGroupChanged(i);
          break;
        }
      }
    }

    // These events only fade the empty state's done container in or out; they do not change which
    // adapter is active.
    if (data instanceof FeedNoLongerEmptyEvent && mEmptyStateAdapter != null) {
      mEmptyStateAdapter.setDone(true);
    }

    if (data instanceof FeedBecameEmptyEvent && mEmptyStateAdapter != null) {
      mEmptyStateAdapter.setDone(false);
    }
  }

  public interface UpdateStoryCallback {
    @NonNull Story updateStory(@NonNull Story story);
  }

  public void setOnStoriesLoadedCallback(OnStoriesLoadedCallback callback) {
    mOnStoriesLoadedCallback = callback;
  }

  public interface OnStoriesLoadedCallback {
    void onStoriesLoaded(boolean storiesFound);
  }

  private void triggerStoriesLoaded(boolean foundStories) {
    // With no callback set the result is dropped, and a callback set later does not receive
    // earlier results.
    if (mOnStoriesLoadedCallback != null) {
      mOnStoriesLoadedCallback.onStoriesLoaded(foundStories);
    }
  }
}
