/*
 * Shows one home-feed category as a vertical pull-to-refresh list. onCreateView reads the
 * StoryGroup array from the fragment arguments and builds a story source for the first group. It
 * also wires that source to the swipe listener, the adapter and the new-stories button. onResume
 * attaches the infinite-scroll listener, subscribes to the home controller's observable and
 * registers a scroll-to-top data observer; onPause removes these again. Controller events reach
 * update, which refreshes when a refresh request names this fragment's groups, toggles swipe
 * refresh, and passes every event to the new-stories button manager. scrollToStory holds its
 * target until the view exists.
 */
package com.mivevex.android.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivevex.android.R;
import com.mivevex.android.home.delegate.InboxMessageDelegate;
import com.mivevex.android.home.delegate.NonFolloweePurchaseDelegate;
import com.mivevex.android.home.delegate.SuggestedFansDelegate;
import com.mivevex.android.home.delegate.TalreviaStoryDelegate;
import com.mivevex.android.home.event.RequestRefreshTabEvent;
import com.mivevex.android.home.event.SwipeRefreshEnablementEvent;
import com.mivevex.android.home.model.HomeTrack;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.home.util.PrecacheUtil;
import com.mivevex.android.home.view.FeedViewHolder;
import com.mivevex.android.home.widget.FeedLayoutManager;
import com.mivevex.android.home.widget.InfiniteScrollListener;
import com.mivevex.android.home.widget.NewStoriesButtonManager;
import com.mivevex.android.home.widget.ScrollToTopObserver;
import com.mivevex.android.home.widget.SharedViewPool;
import com.mivevex.android.home.widget.StorySeenStatScrollListener;
import com.mivevex.android.home.widget.SwipeRefreshListener;
import com.mivevex.android.messaging.delegate.BulkMessageDelegate;
import com.mivevex.android.messaging.delegate.SubscriptionThankYouDelegate;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.widget.recyclerview.TopSmoothScroller;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCFragment;
import com.mivevex.android.widget.ScrollToTopFragment;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FeedFragment extends BCFragment
        implements Observer, NowPlayingNavigationStrategy, ScrollToTopFragment {

    private RecyclerView mRecyclerView;
    private InfiniteScrollListener mOnScrollListener;
    private SwipeRefreshLayout mSwipeRefresh;
    private HomeFeedAdapter mAdapter;
    private NewStoriesButtonManager mNewStoriesButtonManager;
    private HomeControllerStorySource mStorySource;
    /**
     * Target story saved when scrollToStory runs before the RecyclerView exists; onResume scrolls
     * to it, and the next scrollToStory call that has a view clears it.
     */
    private FeedToken mPostResumeTargetStory;
    private SwipeRefreshListener mSwipeRefreshListener;

    /**
     * True from the moment scrollToStory posts its delayed scroll until that scroll has been
     * started.
     */
    private boolean mScrollingToStory;

    private ScrollToTopObserver mScrollToTopObserver;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        BCLog.uiLog.d();
        View rootView = inflater.inflate(provideLayoutRes(), container, false);

        // Each call to getCategoryFromArguments builds a new list from the arguments, so the
        // manager and the story source below each get their own copy.
        mNewStoriesButtonManager = new NewStoriesButtonManager(getCategoryFromArguments(), rootView);

        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager =
                new FeedLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false);

        // RecyclerViews given the same pool share recycled view holders, so holders can be reused
        // across lists that use SharedViewPool.getInstance().
        mRecyclerView.setRecycledViewPool(SharedViewPool.getInstance());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnScrollListener(new StorySeenStatScrollListener());
        Context c = inflater.getContext();
        mSwipeRefresh.setColorSchemeColors(ResourcesCompat.getColor(c.getResources(), R.color.shared_bc_aqua, c.getTheme()));


        // Only the first group drives the story source and the adapter. With no arguments or no
        // groups the list is empty, and get(0) throws IndexOutOfBoundsException.
        StoryGroup group = getCategoryFromArguments().get(0);
        mStorySource = new HomeControllerStorySource(group);
        mSwipeRefreshListener = buildSwipeRefreshListener(mSwipeRefresh, mStorySource);
        mSwipeRefresh.setOnRefreshListener(mSwipeRefreshListener);

        // The adapter outlives a recreated view. On a later onCreateView the existing adapter
        // keeps the story source it was built with, while mStorySource and the swipe listener are
        // replaced.
        if (mAdapter == null) {
            mAdapter = new HomeFeedAdapter(mStorySource, group);
            // The six delegates are registered only once, when the adapter is first built.
            mAdapter.addDelegate(new TalreviaStoryDelegate());
            mAdapter.addDelegate(new BulkMessageDelegate());
            mAdapter.addDelegate(new SubscriptionThankYouDelegate());
            mAdapter.addDelegate(new SuggestedFansDelegate());
            mAdapter.addDelegate(new InboxMessageDelegate());
            mAdapter.addDelegate(new NonFolloweePurchaseDelegate());
        }

        mRecyclerView.setAdapter(mAdapter);
        // Hook for subclasses; the default adds the precaching scroll listener. It runs after the
        // adapter is set, so getAdapter() is non-null here.
        configureRecyclerView(mRecyclerView);
        Button newStoriesButton = (Button) rootView.findViewById(R.id.new_stories_button);
        // The layout from provideLayoutRes may have no new-stories button, hence the null check.
        if (newStoriesButton != null) {
            newStoriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollUpAndRefresh();
                }
            });
        }

        return rootView;
    }

    /**
     * Null until onCreateView has run.
     */
    protected HomeControllerStorySource getStorySource() {
        return mStorySource;
    }

    /**
     * Hook so subclasses can supply their own refresh listener; the default ties the refresh
     * gesture to the given story source.
     */
    protected SwipeRefreshListener buildSwipeRefreshListener(SwipeRefreshLayout swipeRefresh, StorySource storySource) {
        return new SwipeRefreshListener(swipeRefresh, storySource);
    }

    protected void configureRecyclerView(RecyclerView rv) {
        rv.addOnScrollListener(new PrecacheScrollListener(rv.getContext(), getAdapter()));
    }

    @LayoutRes
    int provideLayoutRes() {
        return R.layout.home_fragment;
    }

    @Nullable
    HomeFeedAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Casts each Parcelable stored under "groups" to StoryGroup, keeping their order. A missing
     * bundle or key logs an error and yields an empty list; an element of another type throws
     * ClassCastException.
     */
    private ArrayList<StoryGroup> getCategoryFromArguments() {
        ArrayList<StoryGroup> groupsList;
        Bundle state = getArguments();
        if (state == null) {
            BCLog.uiLog.e("No arguments available.");
            groupsList = new ArrayList<>();
        } else {
            @SuppressWarnings("deprecation")
            Parcelable[] groups = state.getParcelableArray("groups");
            if (groups == null) {
                BCLog.uiLog.e("No groups supplied for fragment.");
                groupsList = new ArrayList<>();
            } else {
                groupsList = new ArrayList<>(groups.length);
                for (Parcelable p : groups) {
                    groupsList.add((StoryGroup) p);
                }
            }
        }
        return groupsList;
    }

    @Override
    public void onStart() {
        super.onStart();
        getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a view, none of the listeners or observers are attached.
        View view = getView();
        if (view != null) {
            RecyclerView recycler = (RecyclerView) view.findViewById(R.id.recycler_view);
            // A new listener is created on each resume; onPause removes it, so repeated pause and
            // resume cycles do not stack listeners.
            mOnScrollListener = new InfiniteScrollListener(
                    (LinearLayoutManager) mRecyclerView.getLayoutManager(), mAdapter);
            recycler.addOnScrollListener(mOnScrollListener);
            Controllers.home().observable.addObserver(this);
            // This sets the initial state only; later changes arrive as
            // SwipeRefreshEnablementEvent in update.
            mSwipeRefresh.setEnabled(Controllers.home().isSwipeRefreshEnabled());
            mScrollToTopObserver = new ScrollToTopObserver(mRecyclerView);
            mAdapter.registerAdapterDataObserver(mScrollToTopObserver);
            mAdapter.onResume();

            // Completes a scrollToStory call that arrived before the view existed.
            if (mPostResumeTargetStory != null) {
                scrollToStory(mPostResumeTargetStory);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        View view = getView();
        if (view != null) {
            RecyclerView recycler = (RecyclerView) view.findViewById(R.id.recycler_view);
            // Removes the listener added in onResume, which stored it in mOnScrollListener for
            // this purpose.
            recycler.removeOnScrollListener(mOnScrollListener);

            // Stop any running refresh indicator
            if (mSwipeRefresh != null) {
                mSwipeRefresh.setRefreshing(false);
                mSwipeRefresh.destroyDrawingCache();
                mSwipeRefresh.clearAnimation();
            }
            Controllers.home().observable.deleteObserver(this);
        }

        // Runs even when the view is gone, so the adapter stops notifying the scroll-to-top
        // observer while paused.
        if (mScrollToTopObserver != null) {
            mAdapter.unregisterAdapterDataObserver(mScrollToTopObserver);
        }
    }

    /**
     * Scrolls into position to view new stories and forces a refresh.
     */
    private void scrollUpAndRefresh() {
        // Jumps to position 0 without animation, then calls the refresh listener directly, taking
        // the same path as a pull gesture.
        View v = getView();
        if (v != null) {
            RecyclerView feed = (RecyclerView) v.findViewById(R.id.recycler_view);
            feed.scrollToPosition(0);
            mSwipeRefreshListener.onRefresh();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Events that arrive after the view is destroyed are ignored entirely, including the
        // forwarding to the button manager.
        View v = getView();
        if (v == null) {
            return;
        }

        if (data instanceof RequestRefreshTabEvent) {
            RequestRefreshTabEvent rrte = (RequestRefreshTabEvent) data;
            Collection<StoryGroup> myCategory = getCategoryFromArguments();
            Collection<StoryGroup> eventCategory = rrte.getCategory();

            // Only the fragment whose argument groups match the event's groups handles it; it
            // marks the event handled before refreshing.
            if (StoryGroup.contentsEqual(myCategory, eventCategory)) {
                rrte.markHandled();
                scrollUpAndRefresh();
            }
        }

        // These checks are independent ifs, and every event, matched or not, also reaches the
        // new-stories button manager.
        if (data instanceof SwipeRefreshEnablementEvent) {
            SwipeRefreshEnablementEvent sree = (SwipeRefreshEnablementEvent) data;
            SwipeRefreshLayout swiper = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
            swiper.setEnabled(sree.isEnabled());
        }

        if (mNewStoriesButtonManager != null) {
            mNewStoriesButtonManager.handleEvent(data);
        }
    }

    @Override
    public int getNowPlayingNavigationStrategy(Track track) {
        // Returns 0 for tracks that are HomeTrack instances and 1 for all other tracks.
        return track instanceof HomeTrack ? 0 : 1;
    }


    public void scrollToStory(FeedToken targetStoryToken) {
        // Before onCreateView the target is only stored; onResume performs the scroll.
        if (mRecyclerView == null) {
            // No view yet, so cache the target story and scroll to it on resume.
            mPostResumeTargetStory = targetStoryToken;
            return;
        }
        mPostResumeTargetStory = null;
        mScrollingToStory = true;

        // The scroll is delayed by 60 ms. The runnable checks getView() because the view may be
        // destroyed while it waits.
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                // The adapter maps the token to an adapter position, and TopSmoothScroller
                // animates toward that position.
                TopSmoothScroller scroller = new TopSmoothScroller(mRecyclerView.getContext(), mAdapter.getStoryPosition(targetStoryToken));
                manager.startSmoothScroll(scroller);
                mScrollingToStory = false;
            }
        }, 60L);
    }

    @Override
    protected boolean passLifecycleEventsToRoot() {
        return false;
    }

    public void onBecamePrimaryItem() {
    }

    @Override
    public void scrollToTop(boolean andRefresh) {
        // Needs onCreateView to have run, since both mSwipeRefreshListener and mRecyclerView are
        // null before that. The refresh starts before the jump to the top.
        if (andRefresh) {
            mSwipeRefreshListener.onRefresh();
        }
        mRecyclerView.scrollToPosition(0);
    }


    /**
     * When scrolling comes to rest, finds the story in the last visible row and its index in the
     * adapter. It then asks a PrecacheUtil built with 2 to precache the source's full story list
     * from that index.
     */
    private static class PrecacheScrollListener extends RecyclerView.OnScrollListener {
        private final PrecacheUtil mPrecacher;
        private final HomeFeedAdapter mAdapter;

        PrecacheScrollListener(Context context, HomeFeedAdapter adapter) {
            mPrecacher = new PrecacheUtil(context, 2);
            mAdapter = adapter;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastPosition = llm.findLastVisibleItemPosition();
                View lastView = llm.findViewByPosition(lastPosition);
                // findViewByPosition returns null when the position has no laid-out view, for
                // example when the list is empty, so nothing is precached then.
                if (lastView != null) {
                    FeedViewHolder lastHolder = (FeedViewHolder) recyclerView.getChildViewHolder(lastView);
                    if (lastHolder != null) {
                        Story story = lastHolder.getStory();
                        if (story != null) {
                            // The index is read before the promise, so the listener below uses the
                            // position from when scrolling stopped.
                            final int currentIndex = mAdapter.getStoryIndex(story.getStoryToken());
                            mAdapter.getStorySource().getStories().done(
                                    new Promise.DoneListener<List<Story>>() {
                                @Override
                                public void onPromiseDone(List<Story> data) {
                                    mPrecacher.precache(data, currentIndex);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
