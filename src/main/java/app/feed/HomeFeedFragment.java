/*
 * Shows one vertical RecyclerView of stories for the StoryGroups in the "groups" argument, with
 * swipe-to-refresh and a new stories button. onCreateView builds a StoryFeedSource and refresh
 * listener from the first group, and creates the StoryListAdapter only once, with its story
 * handlers, empty-state adapter and offline adapter. onResume registers impression tracking, the
 * feed event bus observer and a scroll-to-top data observer, refreshes the adapter and replays any
 * stored scroll token; onPause undoes these registrations. update reacts to load and visibility
 * events and forwards every event to the FeedPresenter.
 */
package app.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.android.home.delegate.InboxMessageDelegate;
import com.mivevex.android.home.delegate.NonFolloweePurchaseDelegate;
import com.mivevex.android.home.delegate.SuggestedFansDelegate;
import com.mivevex.android.home.delegate.TalreviaStoryDelegate;
import app.feed2.StoryPrecacher;
import app.feed3.StoryViewHolder;
import com.mivevex.android.messaging.delegate.BulkMessageDelegate;
import com.mivevex.android.messaging.delegate.SubscriptionThankYouDelegate;
import app.ui.common.BaseFragment;
import app.ui.recyclerview.FixedOrientationLayoutManager;
import api.Controllers;
import com.mivevex.android.home.widget.SharedViewPool;
import feedview.FeedItemDecoration;
import feedview.FeedPresenter;
import feedview.ImpressionTracker;
import feedview.StoryRefreshListener;
import com.mivevex.android.home.widget.ScrollToTopObserver;
import story.StoryLoader;
import story.VisibilityState;
import com.mivevex.android.R;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.home.widget.FeedLayoutManager;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/*
 * Shows the stories of the StoryGroups passed in the Parcelable[] argument 'groups'.
 */
public class HomeFeedFragment extends BaseFragment implements Observer {

    /*
     * Scroll listener which precaches the stories around the top visible story once scrolling stops.
     */
    public static class StoryScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Passed the context and 2 when built; precacheStories receives the loaded list and the
         * index found at idle time.
         */
        public final StoryPrecacher imageCache;
        public final StoryListAdapter storyAdapter;

        public StoryScrollListener(Context context, StoryListAdapter adapter) {
            imageCache = new StoryPrecacher(context, 2);
            storyAdapter = adapter;
        }

        /**
         * On the idle state this takes the view at the last visible position, finds its story's
         * index in the adapter and, once the source's story list resolves, precaches around that
         * index. Missing views, holders or stories stop the chain.
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // 0: idle
            if (newState == 0) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                View topView = manager.findViewByPosition(manager.findLastVisibleItemPosition());
                if (topView != null) {
                    StoryViewHolder holder = (StoryViewHolder) recyclerView.getChildViewHolder(topView);
                    if (holder != null) {
                        final Story topStory = holder.getStory();

                        if (topStory != null) {
                            // Index is taken now, so a list that arrives later is precached around
                            // the position seen when scrolling stopped.
                            final int position = storyAdapter.indexOfStory(topStory.getStoryToken());
                            storyAdapter.getStorySource().getStories().addSuccessListener(
                                new Promise.SuccessListener<List<Story>>() {
                                    @Override
                                    public void onSuccess(List<Story> body) {
                                        imageCache.precacheStories(body, position);
                                    }
                                }
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Swipe refresh listener built by createRefreshListener; scrollToTop also calls its refresh.
     */
    public StoryRefreshListener storyGroupController;
    public StoryFeedSource storyGroupModel;
    /**
     * Created on the first onCreateView only, so its handlers are registered once and it outlives
     * recreated views.
     */
    public StoryListAdapter storyAdapter;
    /**
     * Replaced on every onResume and removed from the list in onPause.
     */
    public ImpressionTracker impressionListener;
    /**
     * Registered on the adapter in onResume and unregistered in onPause.
     */
    public ScrollToTopObserver trackerObserver;

    public FeedPresenter feedObserver;

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Token requested before the list existed; onResume scrolls to it.
     */
    public FeedToken pendingToken;

    /**
     * Factory used by onCreateView for the swipe refresh listener.
     */
    public StoryRefreshListener createRefreshListener(SwipeRefreshLayout layout, StorySource model) {
        return new StoryRefreshListener(layout, model);
    }

    /**
     * Uses getAdapter(), so it must run after storyAdapter is set; onCreateView calls it after
     * setAdapter.
     */
    public void attachScrollListener(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(
            new StoryScrollListener(
                recyclerView.getContext(),
                getAdapter()
            )
        );
    }

    public StoryListAdapter getAdapter() {
        return storyAdapter;
    }

    @Override
    public boolean shouldRemoveOnDestroy() {
        return false;
    }

    /**
     * Reads the groups again on each call; a missing bundle or array logs an error and yields an
     * empty list, and each element is cast to StoryGroup.
     */
    public final ArrayList<StoryGroup> loadStoryGroups(){
        Bundle args = getArguments();
        if (args == null) {
            BCLog.UI_LOG.error("No arguments available.");
            return new ArrayList<>();
        }

        Parcelable[] array = args.getParcelableArray("groups");
        if (array == null) {
            BCLog.UI_LOG.error("No groups supplied for fragment.");
            return new ArrayList<>();
        }

        ArrayList<StoryGroup> result = new ArrayList<>(array.length);
        for (Parcelable item : array) {
            result.add((StoryGroup) item);
        }

        return result;
    }

    /**
     * Layout inflated for this fragment.
     */
    public int getLayoutResource() {
        return R.layout.home_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BCLog.UI_LOG.debug();

        View v = inflater.inflate(getLayoutResource(), container, false);

        // The presenter gets every group, while the model, refresh listener and empty state below
        // use only the first.
        feedObserver = new FeedPresenter(loadStoryGroups(), v);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        FeedLayoutManager layoutManager = new FeedLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false);
        // Shares one view pool across feed lists; FeedContainerFragment resets it in
        // onDestroyView.
        recyclerView.setRecycledViewPool(SharedViewPool.getInstance());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new FeedItemDecoration());

        swipeRefreshLayout.setColorSchemeColors(
            ResourcesCompat.getColor(inflater.
            getContext().getResources(), R.color.shared_bc_aqua, inflater.getContext().getTheme())
        );

        StoryGroup group = loadStoryGroups().get(0);
        storyGroupModel = new StoryFeedSource(group);
        storyGroupController = createRefreshListener(swipeRefreshLayout, storyGroupModel);

        swipeRefreshLayout.setOnRefreshListener(storyGroupController);

        if (storyAdapter == null) {
            EmptyStateAdapter adapter = EmptyStateAdapter.createForGroup(group);
            // Retrying from the offline state starts a feed load and shows the offline dialog.
            OfflineFeedAdapter errorAdapter = new OfflineFeedAdapter(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Controllers.getHomeFeedController().loadGroup(null);
                    OfflineMessageView.showOfflineDialog();
                }
            });
            storyAdapter = new StoryListAdapter(storyGroupModel, errorAdapter, adapter);

            storyAdapter.addStoryHandler(new TalreviaStoryDelegate());
            storyAdapter.addStoryHandler(new BulkMessageDelegate());
            storyAdapter.addStoryHandler(new SubscriptionThankYouDelegate());
            storyAdapter.addStoryHandler(new SuggestedFansDelegate());
            storyAdapter.addStoryHandler(new InboxMessageDelegate());
            storyAdapter.addStoryHandler(new NonFolloweePurchaseDelegate());
        }

        recyclerView.setAdapter(storyAdapter);

        attachScrollListener(recyclerView);

        // Scroll to the top when the new stories button is clicked
        Button newStoriesButton = (Button) v.findViewById(R.id.new_stories_button);
        if (newStoriesButton != null) {
            newStoriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToTop();
                }
            });
        }


        return v;
    }

    /**
     * Otherwise the scroll is posted with a 60 ms delay; the runnable checks again for a view,
     * because the fragment may lose it before the delay ends.
     */
    public void scrollToToken(final FeedToken token) {
        // With no view, only the latest token is kept; onResume replays it once a view exists.
        if (recyclerView == null) {
            pendingToken = token;
            return;
        }

        pendingToken = null;
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                if (view == null) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int position = storyAdapter.positionOfStory(token);

                // This smooth scroller is built with the story's position, and the layout manager
                // runs it.
                FixedOrientationLayoutManager smoothScroller = new FixedOrientationLayoutManager(recyclerView.getContext(), position);
                layoutManager.startSmoothScroll(smoothScroller);
            }
        }, 60);
    }

    /**
     * Return to the top of the feed.
     */
    public final void scrollToTop() {
        // Jumps to position 0 without animation, then asks the refresh listener to reload.
        View view = getView();
        if (view == null) {
            return;
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.scrollToPosition(0);
        storyGroupController.refresh();
    }

    /**
     * Shows or hides play buttons; does nothing before the adapter exists.
     */
    public void setAdapterEnabled(boolean enabled) {
        if (storyAdapter != null) {
            storyAdapter.setShowPlayButtons(enabled);
        }
    }

    ////
    // Fragment lifecycle
    ////

    @Override
    public void onPause() {
        // Removes the impression listener, stops and clears the refresh spinner and unregisters
        // the event bus and data observers added in onResume.
        super.onPause();

        View view = getView();
        if (view != null) {
            ((RecyclerView)view.findViewById(R.id.recycler_view)).removeOnScrollListener(impressionListener);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);

                swipeRefreshLayout.destroyDrawingCache();
                swipeRefreshLayout.clearAnimation();
            }
            // Paired with addObserver in onResume; both calls happen only when a view exists.
            Controllers.getHomeFeedController().eventBus.deleteObserver(this);
        }

        if (trackerObserver != null) {
            storyAdapter.unregisterAdapterDataObserver(trackerObserver);
        }
    }

    /**
     * A StoryLoader whose groups match this fragment's is marked loaded and triggers scrollToTop
     * (which also refreshes); a VisibilityState toggles swipe refresh. Every event then reaches
     * the presenter, but only while a view exists.
     */
    @Override
    public void update(Observable observable, Object data) {
        View view = getView();
        if (view == null) {
            return;
        }

        if (data instanceof StoryLoader) {
            StoryLoader loader = (StoryLoader) data;
            if (StoryGroup.contentsEqual(loadStoryGroups(), loader.getGroups())) {
                loader.markLoaded();

                scrollToTop();
            }
        }

        if (data instanceof VisibilityState) {
            VisibilityState flag = (VisibilityState) data;
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
            swipeLayout.setEnabled(flag.isEnabled());
        }

        if (feedObserver != null) {
            feedObserver.handleUpdate(data);
        }
    }

    /**
     * Runs only with a view. A new impression tracker and scroll-to-top observer are created each
     * time, the adapter is refreshed, and a stored token is then replayed through scrollToToken.
     */
    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (view != null) {
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            impressionListener = new ImpressionTracker(layoutManager, storyAdapter);
            recyclerView.addOnScrollListener(impressionListener);

            Controllers.getHomeFeedController().eventBus.addObserver(this);

            // Swipe refresh starts in the controller's current feed state, which onOffsetChanged
            // in FeedContainerFragment sets.
            swipeRefreshLayout.setEnabled(Controllers.getHomeFeedController().isFeedEnabled());

            trackerObserver = new ScrollToTopObserver(this.recyclerView);
            storyAdapter.registerAdapterDataObserver(trackerObserver);
            storyAdapter.refresh();

            if (pendingToken != null) {
                scrollToToken(pendingToken);
            }
        }
    }

}
