/*
 * Shows a story source's stories as a grouped RecyclerView list, one group per story, with each
 * group's child count and view types taken from the first matching StoryDelegate. When the list is
 * empty or a fetch fails, every count, view type, holder creation and bind is forwarded to one of
 * two empty-state adapters instead. It observes both the source's events and the player notifier:
 * source events refetch the list or redraw one group, and player events repaint the visible art
 * holders. A loading group can be appended after the stories. Stories fetched after the previous
 * last one are appended to the player queue when that queue plays this feed tab.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;

import com.mivevex.android.home.delegate.StoryDelegate;
import app.feed2.StoryViewHolderFactory;
import app.feed3.StoryViewHolder;
import app.feed3.TalreviaArtHolder;
import app.collectors.CollectorPager;
import app.search4.GroupedAdapter;
import story.StoryGroupCollection;
import story.StoryGroupItem;
import story.StoryGroupList;
import story.StoryGroupSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StoryListAdapter extends GroupedAdapter<StoryViewHolder> implements Observer {
    public final StorySource storySource;
    /**
     * Each successful fetch or removal swaps in the list returned by the story source;
     * FeedStartTask reads it directly.
     */
    public List<Story> stories;
    final private List<StoryDelegate> storyHandlers;
    /**
     * When non-null, group count, item count, view types, holder creation and child binds all come
     * from this adapter; null means real stories are shown.
     */
    private GroupedAdapter<StoryViewHolder> wrappedAdapter;
    /**
     * Shown for an empty list while play buttons are on, and for fetch failures other than
     * IOException.
     */
    private final EmptyStateAdapter primaryEmptyAdapter;
    /**
     * Shown for an empty list while play buttons are off, for IOException failures, and whenever
     * the primary adapter is null on failure.
     */
    private final OfflineFeedAdapter secondaryEmptyAdapter;
    /**
     * Weak so a detached RecyclerView is not kept alive; it starts empty, so player updates do
     * nothing until attachment.
     */
    private WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    private boolean showPlayButtons = true;
    private boolean loading = false;
    /**
     * Set to the story count when loading starts, so the loading group is always last, and reset
     * to -1 when it stops.
     */
    private int loadingIndex; // Only valid when loading is true
    private LoadingListener loadingListener;

    public interface StoryMapper {
        Story mapStory(Story story);
    }

    public interface LoadingListener {
        void onLoadingChanged(boolean isLoading);
    }

    /**
     * Registers as an observer of both event sources right away, but the first fetch is posted to
     * the main looper, so it runs after the constructor has returned.
     */
    public StoryListAdapter(StorySource storySource, OfflineFeedAdapter offlineFeedAdapter, EmptyStateAdapter emptyStateAdapter) {
        this.storySource = storySource;
        stories = Collections.emptyList();
        storyHandlers = new ArrayList<>(3);
        primaryEmptyAdapter = emptyStateAdapter;
        secondaryEmptyAdapter = offlineFeedAdapter;
        storySource.getEventTarget().addObserver(this);
        PlayerStateNotifier.getInstance().getObservable().addObserver(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fetchStories();
            }
        });
    }

    /**
     * Story views carry their token under item_tag_token; a view whose tag is not a String is
     * ignored.
     */
    private final View.OnClickListener storyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag(R.id.item_tag_token);
            if (tag instanceof String) {
                togglePlayback(v.getContext(), (String) tag);
            }
        }
    };

    public void addStoryHandler(StoryDelegate handler) {
        storyHandlers.add(handler);
    }

    @Override
    public void update(Observable observable, final Object event) {
        if (event instanceof PlayerStateNotifier.NotificationType) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateVisibleTrackState((PlayerStateNotifier.NotificationType) event);
                }
            });
            return;
        }

        if (event instanceof StoryGroupCollection) {
            fetchStories();
            return;
        }

        if (event instanceof StoryGroupList) {
            fetchStories();
            return;
        }

        if (event instanceof CollectorPager.ChangeEvent) {
            // Only the first story equal to the payload has its group redrawn; if none matches,
            // nothing changes.
            final TalreviaStory story = (TalreviaStory) ((CollectorPager.ChangeEvent) event).getPayload();
            for(int i = 0, size = stories.size(); i < size; ++i) {
                if (stories.get(i).equals(story)) {
                    notifyGroupChanged(i);
                    return;
                }
            }
            return;
        }

        // These two events only toggle the done indicator, and only while the empty-state adapter
        // is the one being shown.
        if (event instanceof StoryGroupSource && wrappedAdapter instanceof EmptyStateAdapter) {
            ((EmptyStateAdapter) wrappedAdapter).setDoneVisible(true);
            return;
        }

        if (event instanceof StoryGroupItem && wrappedAdapter instanceof EmptyStateAdapter) {
            ((EmptyStateAdapter) wrappedAdapter).setDoneVisible(false);
        }
    }

    /**
     * The first handler whose handlesStory matches wins, so the order of addStoryHandler calls sets
     * priority. Returns null when none matches.
     */
    private StoryDelegate findStoryHandler(Story story) {
        for (StoryDelegate handler : storyHandlers) {
            if (handler.handlesStory(story)) {
                return handler;
            }
        }
        return null;
    }


    /**
     * Linear scan by token equality over stories; the result is a story index, and -1 when the
     * token is absent.
     */
    public int indexOfStory(Token storyToken) {
        for (int i = 0, size = stories.size(); i < size; i++) {
            if (stories.get(i).getStoryToken().equals(storyToken)) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Converts a story index into the flat adapter position of that group's first child; an
     * unknown token maps to position 0, the top of the list, rather than -1.
     */
    public int positionOfStory(Token storyToken) {
        final int groupIndex = indexOfStory(storyToken);
        if (groupIndex == -1) {
            return 0;
        }
        return getAbsoluteChildPosition(groupIndex, 0);
    }

    public StorySource getStorySource() {
        return storySource;
    }

    @Override
    public void onBindChildViewHolder(StoryViewHolder holder, final int groupIndex, int childIndex) {
        if (wrappedAdapter != null) {
            wrappedAdapter.onBindChildViewHolder(holder, groupIndex, childIndex);
            return;
        }

        // The loading group binds with zero indices and a null story, so its holder has nothing to
        // show but the indicator.
        if (loading && loadingIndex == groupIndex) {
            // In loading state
            holder.bind(0, 0, 0, null, showPlayButtons, null);
            return;
        }

        final int numStorys = stories.size();

        // Guards a group index at or past the list end, for example index 5 with 5 stories; it is
        // logged and the holder is left unbound.
        if (numStorys<=groupIndex) {
            BCLog.UI_LOG.errorException(new ArrayIndexOutOfBoundsException(groupIndex), "Attempted to display a non-existant story at index:", groupIndex, "when is_loading=", loading, "loading_index=", loadingIndex, "and num stories=", stories.size());
            return;
        }
        Story story = stories.get(groupIndex);
        // Seen-marking happens at bind time, so only stories actually bound while the source is
        // active are reported.
        if (storySource.isActive()) {
            storySource.storyHasBeenSeen(story);
        }

        final View.OnClickListener clickListener;
        // Only TalreviaArtHolder gets the play-toggle listener.
        if (holder instanceof TalreviaArtHolder) {
            clickListener = storyClickListener;
        } else {
            clickListener = null;
        }
        holder.bind(childIndex, groupIndex, numStorys, story, showPlayButtons, clickListener);
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (wrappedAdapter != null) {
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }

        return StoryViewHolderFactory.createViewHolder(parent, viewType);
    }

    public void refresh() {
        fetchStories();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only one RecyclerView is remembered; attaching to another replaces the reference.
        super.onAttachedToRecyclerView(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
    }

    /**
     * If the current track belongs to this feed tab, every TalreviaStory after topStoryToken is
     * appended to the player queue. Example: old list A,B,C and new list A,B,C,D,E gives token C,
     * so D and E are appended. If the token is missing from the new list, nothing is appended.
     */
    private void updatePlayerQueue(String topStoryToken) {
        // A null marker token means the previous list was empty, so there is no boundary to append
        // after.
        if (topStoryToken == null || stories==null || stories.isEmpty()) {
            return;
        }

        PlayerController controller = PlayerController.getInstance();
        TrackInfo current = controller.getCurrentTrack();

        FeedController.FeedTab category = storySource.getCategory() == null ? null : storySource.getCategory().toFeedTab();

        // The queue is extended only when the playing track is a feed track from this same tab;
        // otherwise the new stories just appear in the list.
        final boolean sameCategory = current != null && current.isFeed() && java.util.Objects.equals(category, current.getFeedMetadata().getFeedTab());

        if (!sameCategory) {
            return;
        }

        boolean collect = false;
        List<FeedStory> appendList = new ArrayList<>(stories.size());
        String type;
        String token;
        UnownedTalreviaTrack trackInfo;
        String fromVal;
        for(Story story : stories) {
            // The marker story itself and everything before it are never appended; non-Talrevia
            // stories after it are skipped.
            if (story.getStoryToken().toString().equals(topStoryToken)) {
                collect = true;
            } else if (collect && story instanceof TalreviaStory) {
                TalreviaStory talreviaStory = (TalreviaStory) story;
                type = story.getStoryType();
                token = story.getStoryToken().toString();
                trackInfo = talreviaStory.getTrackInfo();
                fromVal = story.getFromValue();

                appendList.add(new FeedStory(type, token, trackInfo, talreviaStory.getItemUrl(), fromVal));
            }
        }
        if (!appendList.isEmpty()) {
            controller.appendFeed(category, appendList);
        }
    }

    /**
     * Runs on the main thread via update; it needs an attached RecyclerView whose layout manager
     * is a LinearLayoutManager.
     */
    private void updateVisibleTrackState(PlayerStateNotifier.NotificationType type) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager == null) {
            return;
        }

        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
        // -1 is RecyclerView.NO_POSITION, meaning nothing is laid out yet.
        if (firstVisible <= -1 || lastVisible <= -1 || lastVisible < firstVisible) {
            return;
        }

        RecyclerView.ViewHolder vh;

        // Only visible TalreviaArtHolders are updated. The argument is true only for TRACK_CHANGED.
        for (int i=firstVisible; i<=lastVisible; i++) {
            // Positions are flat adapter positions, so each visible child holder is checked, not
            // each group.
            vh = recyclerView.findViewHolderForAdapterPosition(i);
            if (vh instanceof TalreviaArtHolder) {
                ((TalreviaArtHolder)vh).updatePlayer(type == PlayerStateNotifier.NotificationType.TRACK_CHANGED);
            }
        }
    }

    /**
     * A tap on the story already loaded in the player toggles pause and resume, with buffering
     * counted as playing; a tap on any other story posts FeedStartTask to rebuild the queue from
     * this list, but only when the source has a category.
     */
    private void togglePlayback(Context context, String storyToken) {
        PlayerController playerController = PlayerController.getInstance();
        TrackInfo current = playerController.getCurrentTrack();

        final boolean sameTrack = current != null && current.isFeed() && java.util.Objects.equals(storyToken, current.getFeedMetadata().getStoryToken());
        if (sameTrack) {
            if (playerController.isPlaying() || playerController.isBuffering()) {
                playerController.pause();
            } else {
                playerController.resume();
            }
        } else if (storySource.getCategory() != null) {
            new Handler(Looper.getMainLooper()).post(new FeedStartTask(this, context, playerController, storyToken));
        }
    }

    /**
     * The index is captured before the asynchronous removal and reused when it succeeds; an empty
     * result switches to the primary empty adapter with a full refresh instead of a single-group
     * removal.
     */
    public void removeStory(FeedToken storyToken) {
        final int index = indexOfStory(storyToken);
        if (index < 0) {
            return;
        }
        storySource.removeStory(storyToken).addSuccessListener(new Promise.MainThreadSuccessListener<List<Story>>() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSuccessOnMainThread(List<Story> newStories) {
                stories = newStories;
                if (stories.isEmpty()) {
                    wrappedAdapter = primaryEmptyAdapter;
                    notifyDataSetChanged();
                } else {
                    notifyGroupRemoved(index);
                }
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setShowPlayButtons(boolean showPlayButtons) {
        // Redraws only on an actual change; the flag also decides which empty adapter the next
        // empty fetch shows.
        if (this.showPlayButtons != showPlayButtons) {
            this.showPlayButtons = showPlayButtons;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerViewRef.clear();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setLoading(boolean isLoading) {
        // Ignored while an empty-state adapter is shown and when the state is unchanged. Starting
        // with 4 stories sets loadingIndex to 4 and inserts group 4.
        if (wrappedAdapter != null) {
            return;
        }
        if (loading == isLoading) {
            return;
        }
        // Read before loading flips, so it counts only the stories, without the loading group.
        final int numItems = getGroupCount();

        loading = isLoading;
        if (isLoading) {
            loadingIndex = numItems;
            notifyGroupInserted(numItems);
        } else {
            // After loading turns off, getGroupCount equals the story count; with 4 stories and
            // loadingIndex 4 the trailing group is removed, while an index out of that range falls
            // back to a full refresh.
            if(loadingIndex <= getGroupCount() && loadingIndex>=0) {
                notifyGroupRemoved(loadingIndex);
                loadingIndex = -1;
            } else {
                notifyDataSetChanged();
                loadingIndex = -1;
            }
        }
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /**
     * Called with false after every fetch, whether it succeeded or failed; nothing in this class
     * reports true.
     */
    private void dispatchLoading(boolean isLoading) {
        if (loadingListener != null) {
            loadingListener.onLoadingChanged(isLoading);
        }
    }

    private void fetchStories() {
        // On success the list is swapped and the display mode is chosen: an empty list shows the
        // primary empty adapter when play buttons are on and the offline adapter otherwise, and a
        // non-empty list clears the wrapper so stories show directly.
        storySource.getStories().addSuccessListener(new Promise.MainThreadSuccessListener<List<Story>>() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSuccessOnMainThread(List<Story> newStories) {
                // Captured before the list is replaced, since updatePlayerQueue needs the previous
                // last token as its boundary.
                final String topStoryToken = stories!=null && !stories.isEmpty() ? stories.get(stories.size()-1).getStoryToken().toString() : null;

                stories = newStories;

                if (stories.isEmpty()) {
                    GroupedAdapter<StoryViewHolder> newAdapter = showPlayButtons ? primaryEmptyAdapter : secondaryEmptyAdapter;
                    if (wrappedAdapter != newAdapter) {
                        wrappedAdapter = newAdapter;
                    }
                } else {
                    wrappedAdapter = null;
                }
                // A full refresh is used because the new list may differ anywhere from the old
                // one, and the wrapper may have changed.
                notifyDataSetChanged();

                dispatchLoading(false);
                updatePlayerQueue(topStoryToken);
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onFailureOnMainThread(String error, Throwable exception) {
                BCLog.UI_LOG.errorException(exception, "Could not fetch stories...");
                stories = Collections.emptyList();
                // IOException failures, or a missing primary adapter, show the offline adapter;
                // any other failure shows the primary empty state.
                wrappedAdapter = exception instanceof IOException || primaryEmptyAdapter == null ? secondaryEmptyAdapter : primaryEmptyAdapter;
                notifyDataSetChanged();

                dispatchLoading(false);
            }
        });
    }

    /**
     * Swaps the story at the same index for the mapper's result and redraws only that group;
     * unknown tokens are ignored. remove and add change stories itself, which throws
     * UnsupportedOperationException if the list is unmodifiable.
     */
    public void replaceStory(Token token, StoryMapper mapper) {
        int index = indexOfStory(token);
        if (index < 0 || index >= stories.size()) {
            return;
        }

        Story story = stories.get(index);
        stories.remove(index);
        stories.add(index, mapper.mapStory(story));
        notifyGroupChanged(index);
    }

    @Override
    public int getChildCount(int groupIndex) {
        if (wrappedAdapter != null) {
            return wrappedAdapter.getChildCount(groupIndex);
        }
        // The loading group always has exactly one child, the indicator.
        if (loading && groupIndex == loadingIndex) {
            return 1;
        }
        // Group indices past the loading group shift down by one to reach their story; since
        // loading sits last, this only applies beyond the list end.
        if (loading && groupIndex > loadingIndex) {
            groupIndex--;
        }
        try {
            Story story = stories.get(groupIndex);
            StoryDelegate handler = findStoryHandler(story);
            if (handler!=null) {
                return handler.getCount(story);
            }
        } catch (IndexOutOfBoundsException e) {
            BCLog.BANDCAMP_LOG.warnException(e, "Index out of bounds in getChildCount, isloading:", loading, "loading index:", loadingIndex, "groupIndex:", groupIndex);
        }

        // A story with no matching delegate, or an out-of-range index, has zero children and
        // therefore takes up no rows.
        return 0;
    }

    @Override
    public int getChildViewType(int groupIndex, int childIndex) {
        if (wrappedAdapter != null) {
            return wrappedAdapter.getChildViewType(groupIndex, childIndex);
        }
        if (loading && loadingIndex == groupIndex) {
            // The loading group's only child uses the loading indicator id as its view type.
            return R.id.feed_loading_indicator;
        }
        if (loading && groupIndex > loadingIndex) {
            groupIndex--;
        }
        // Out-of-range groups fall back to view type 0, as do stories without a delegate.
        if (groupIndex >= stories.size()) {
            return 0;
        }
        Story story = stories.get(groupIndex);
        StoryDelegate handler = findStoryHandler(story);
        if (handler!=null) {
            return handler.getViewType(story, childIndex);
        }
        return 0;
    }

    @Override
    public int getGroupCount() {
        if (wrappedAdapter != null) {
            return wrappedAdapter.getGroupCount();
        }

        // Loading adds one group after the stories: 3 stories while loading gives 4 groups.
        if (loading) {
            return stories.size() + 1;
        } else {
            return stories.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Forwarded together with the counts, so flat positions and view types stay consistent
        // with whichever adapter is shown.
        if (wrappedAdapter != null) {
            return wrappedAdapter.getItemViewType(position);
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        if (wrappedAdapter != null) {
            return wrappedAdapter.getItemCount();
        }
        return super.getItemCount();
    }

}
