/*
 * Shows the feed as a ListView of stories. The list has a header holding a new-stories button and
 * a sync spinner, and a footer holding a load-more indicator. onViewCreated builds the views and
 * the FeedAdapter, then marks the fragment ready and runs any scroll requests queued before that.
 * Between onResume and onPause the fragment observes the feed model, the feed poller, the player
 * and its own scroll observable, and update() sends each event to a handler by its type. onScroll
 * turns row movement into FeedScrollEvents that drive the floating new-stories button. When the
 * user nears the end of the list, onScroll starts one older-stories load at a time.
 */
package com.mivevex.android.nufeed;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.FeedController;
import com.mivevex.android.controller.SubscriptionsController;
import com.mivevex.android.model.feed.Feed;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.IFanStory;
import com.mivevex.android.nufeed.views.CollectionScrollerHolder;
import com.mivevex.android.nufeed.views.IPlayerHolder;
import com.mivevex.android.nufeed.views.ViewHolder;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.DoneAnimatorListener;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Utils;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.NowPlaying;
import com.mivevex.android.widget.feed.FeedPlayerView;
import com.mivevex.common.eventing.WeakObservable;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.Callable;

public class FeedFragment extends Fragment implements Observer, AbsListView.OnScrollListener {
    private static final boolean DEBUG_SCROLLING = false;
    /**
     * Header states read by setHeaderState. EMPTY hides both the button and the spinner, READY
     * shows only the button, and LOADING shows only the spinner.
     */
    protected static final int HEADER_EMPTY = 0;
    protected static final int HEADER_READY = 1;
    protected static final int HEADER_LOADING = 2;

    protected ListView mListView;
    protected View mLoadingMoreIndicator;
    protected View mHeader;
    protected View mFooter;
    protected FeedAdapter mAdapter;
    protected Button mNewStoriesButton;
    protected PlayerApplication mApp;

    /**
     * Carries the FeedScrollEvents built in fireScrollEvent. The fragment registers itself here in
     * onResume, so its own update() receives every scroll step.
     */
    public WeakObservable observable = new WeakObservable();
    /**
     * Maps each adapter position visible at the last onScroll call to that row's top in pixels. It
     * is replaced by a new map on every call, so it holds only the previous snapshot.
     */
    private SparseIntArray mPositions;
    /**
     * Running total of scroll steps. While an action bar exists it is clamped to the range from
     * minus the action-bar height to 0.
     */
    protected int mScrollPosForActionBarHide;
    protected Button mNewStoriesHeaderButton;
    protected View mFeedSyncProgress;
    /**
     * Set true only when a fade-in finishes and false only when a fade-out finishes, so it lags
     * the visible alpha while a fade runs.
     */
    protected boolean mNewStoriesButtonShowing;
    /**
     * The single slide animator for the floating button. A new slide cancels the previous one so
     * two animations never write translationY at once.
     */
    protected ValueAnimator mNewStoriesButtonSlide;
    protected ViewPropertyAnimator mNewStoriesButtonFade;
    protected View mRootView;
    protected NowPlaying mNowPlaying;
    /**
     * Feed model version seen when the fragment last paused. onPostResume compares it with the
     * model's version to decide whether to reload the adapter.
     */
    private int mVersion;

    /**
     * False until onViewCreated has wired the list and adapter. Scroll requests made before then
     * are kept in mOnReadyRunnables and run once by onReady.
     */
    private boolean mReady;
    ArrayList<Runnable> mOnReadyRunnables = new ArrayList<Runnable>();
    /**
     * Non-null while an older-stories load is in flight. onScroll checks it so reaching the end
     * again does not start a second load.
     */
    private Promise<Void> mLoadMorePromise;
	/**
	 * Last poll result. It is cleared when a prepend lands, so the floating button then relies
	 * only on isAnticipatingNewStories.
	 */
	protected FeedController.FeedPollEvent latestPollEvent;

    /**
     * Registers with the feed model, the poller, the player and its own scroll observable, undoing
     * onPause. It gives the list back to the adapter as its scroller, because onPause set that to
     * null.
     */
    @Override
    public void onResume() {
        super.onResume();
        getFeedModel().addObserver(this);
        startObservations();
        observable.addObserver(this);
        if (mAdapter != null) {
            mAdapter.setDisableableScroller((DisableableScroller) mListView);
        }
        onPostResume();

    }

    /**
     * Starts polling and subscribes to the poller's FeedPollEvents. Player events are subscribed
     * inside the OnPlayerReady callback, which receives the Player instance.
     */
    protected void startObservations() {
        BCLog2.d();
        mApp.feed().startPolling();
        mApp.feed().getFeedPollerInstance().addObserver(this);
        mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                player.observable.addObserver(FeedFragment.this);
            }
        });
    }

    /**
     * Mirror of startObservations. It drops the player subscription through the same ready
     * callback, then stops polling and unsubscribes from the poller.
     */
    protected void stopObservations() {
        BCLog2.d();
        mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                player.observable.deleteObserver(FeedFragment.this);
            }
        });
        mApp.feed().stopPolling();
        mApp.feed().getFeedPollerInstance().deleteObserver(this);

    }



    /**
     * Marks the feed read, then reloads the adapter only if the model changed while paused. For
     * example, if mVersion was saved as 5 and the model is now at 7, the items are replaced and 7
     * is stored. When new stories are anticipated, the header button is shown with count 0, which
     * gives the plain plural text.
     */
    protected void onPostResume() {
        mApp.feed().markFeedRead();
        if (getFeedModel().getVersion() > mVersion) {
            mAdapter.setItems(getInitialStories());
            mVersion = getFeedModel().getVersion();
        }

        if (mApp.feed().isAnticipatingNewStories()) {
            showNewStoriesHeaderButton(0, false);
        }
    }

    protected Feed getFeedModel() {
        return mApp.feed().getFeedModel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.destroy();
        }
    }

    /**
     * Saves the model version before unsubscribing, so stories that arrive while paused make
     * onPostResume reload on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        mVersion = getFeedModel().getVersion();
        getFeedModel().deleteObserver(this);
        stopObservations();
        observable.deleteObserver(this);
        mAdapter.setDisableableScroller((DisableableScroller) null);

    }

    /**
     * Keeps the inflated root so onViewCreated can look up views in it. Subclasses choose the
     * layout through getLayoutResource.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutResource(), container, false);
        return mRootView;
    }

    protected int getLayoutResource() {
        return R.layout.nu_feed_fragment;
    }

    /**
     * mApp must be set first, because setupListHeader reads mApp.feed(). The footer and header are
     * added before setAdapter, since older ListView versions only accept header and footer views
     * before an adapter is set. The activity must be a BCActivity and the list a
     * DisableableScroller, or the casts throw.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mApp = ((BCActivity) getActivity()).getApp();
        mListView = (ListView) mRootView.findViewById(R.id.feed_list_view);
        setupListFooter(mListView);
        setupListHeader(mListView);

        mNewStoriesButton = (Button) mRootView.findViewById(R.id.feedNewStories);
        mNewStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewStoriesButtonClicked(v);
            }
        });

        mAdapter = new FeedAdapter(mApp, (DisableableScroller) mListView);
        mAdapter.setItems(getInitialStories());
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        onReady();
    }

    /**
     * Runs the queued scroll requests in the order they were added, then empties the queue so none
     * runs twice.
     */
    private void onReady() {
        mReady = true;
        for (Runnable r : mOnReadyRunnables) {
            r.run();
        }
        mOnReadyRunnables.clear();
    }

    /**
     * Tapping the header button starts a sync through loadNewStories. The button starts visible
     * only if new stories are already anticipated, and the spinner starts hidden. The header is
     * added to mListView rather than the passed view.
     */
    protected void setupListHeader(ListView view) {
        mHeader = LayoutInflater.from(view.getContext()).inflate(R.layout.feed_header, null, false);
        mHeader.findViewById(R.id.new_stories_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNewStories();
            }
        });
        mNewStoriesHeaderButton = (Button) mHeader.findViewById(R.id.new_stories_button);
        mFeedSyncProgress = mHeader.findViewById(R.id.feed_sync_progress);

        mNewStoriesHeaderButton.setVisibility(mApp.feed().isAnticipatingNewStories() ? View.VISIBLE : View.GONE);
        mFeedSyncProgress.setVisibility(View.GONE);
        mListView.addHeaderView(mHeader);
    }

    /**
     * Zeroes the footer's bottom padding. handleNowPlayingVisibilityChange later adds 60dp there
     * while the now-playing view is visible.
     */
    protected void setupListFooter(ListView view) {
        mFooter = LayoutInflater.from(view.getContext()).inflate(R.layout.feed_footer, null, false);
        mLoadingMoreIndicator = mFooter.findViewById(R.id.feed_load_more_progress);
        mFooter.setPadding(mFooter.getPaddingLeft(), mFooter.getPaddingTop(), mFooter.getPaddingRight(), 0);
        mListView.addFooterView(mFooter);
    }

    /**
     * Returns the model's own stories Vector, not a copy. Subclasses override this to show a
     * different starting set.
     */
    protected Vector<FeedStory> getInitialStories() {
        return getFeedModel().stories;
    }

    /**
     * Each type check is a separate if, so one object can reach every handler whose type it
     * matches. Scroll events are left out of the log because one is fired on every onScroll call.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (BCLog.on() && !(data instanceof FeedScrollEvent)) {
            BCLog.d(getClass().getSimpleName() + ".update(" + data.getClass().getSimpleName() + ")");
        }
        if (data instanceof Feed.FeedPrependEvent) {
            setHeaderState(mApp.feed().isAnticipatingNewStories() ? HEADER_READY : HEADER_EMPTY);
            onFeedPrependEvent((Feed.FeedPrependEvent) data);
        }
        if (data instanceof Feed.FeedAppendEvent) {
            onFeedAppendEvent((Feed.FeedAppendEvent) data);
        }
        if (data instanceof FeedScrollEvent) {
            onFeedScrollEvent((FeedScrollEvent) data);
        }
        if (data instanceof FeedController.FeedPollEvent) {
            onFeedPollEvent((FeedController.FeedPollEvent) data);
        }
        // View.post queues the visibility check on the list's UI thread, after any pending layout.
        if (data instanceof Player.StateEvent) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    FeedFragment.this.showHideNowPlaying();
                }
            });
        }
        // Syncs the feed, then in the callback jumps to the top and reloads every story. The feed
        // is marked read only when this fragment's activity is the app's current activity.
        if (data instanceof SubscriptionsController.BandMessageEvent) {

                mApp.feed().syncFeed(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        mListView.setSelection(0);
                        mAdapter.setItems(getFeedModel().stories);
                        if (getActivity() == mApp.getCurrentActivity()) {
                            mApp.feed().markFeedRead();
                        }
                        return null;
                    }
                }, true);
        }
    }

    /**
     * Reserves 60dp (converted to pixels) under the footer while the now-playing view is VISIBLE,
     * and removes it for any other visibility.
     */
    public void handleNowPlayingVisibilityChange(int visibility) {
        if (mFooter != null) {
            mFooter.setPadding(mFooter.getPaddingLeft(), mFooter.getPaddingTop(), mFooter.getPaddingRight(), visibility == View.VISIBLE ? (int) mApp.views().dipToPixels(60) : 0);
        }
    }

    /**
     * The prepended stories are the ones the last poll reported, so latestPollEvent is dropped
     * before the floating button is re-evaluated. The adapter reloads only when at least one story
     * was added.
     */
    protected void onFeedPrependEvent(Feed.FeedPrependEvent event) {
        BCLog.d("FeedFragment.onFeedPrependEvent()");
        latestPollEvent = null;

        showHideNewStoriesButton();
        int count = event.newStories;
        if (count > 0) {
            mAdapter.setItems(getFeedModel().stories);
        }
    }

    /**
     * The appended stories are the last appendedStories entries of the model. For example, with 30
     * stories and 10 appended, subList(20, 30) is added. appendedStories must not exceed the list
     * size.
     */
    protected void onFeedAppendEvent(Feed.FeedAppendEvent event) {

        int totalStories = getFeedModel().stories.size();
        mAdapter.addItems(getFeedModel().stories.subList(totalStories - event.appendedStories, totalStories));
    }

    protected void onFeedScrollEvent(FeedScrollEvent fse) {
        handleFeedScrollEvent(fse);
    }

    /**
     * Shows the header button when the poll found stories or the feed already expects some;
     * otherwise it hides the header.
     */
    protected void onFeedPollEvent(FeedController.FeedPollEvent fpe) {
        latestPollEvent = fpe;
        BCLog.d("FeedFragment.onFeedPollEvent("+fpe.newCount+")");
        if (fpe.newCount > 0 || mApp.feed().isAnticipatingNewStories()) {
            showNewStoriesHeaderButton(fpe.newCount, fpe.isComments);
            // When the first visible position is 0, child 0 is the header, so the first story is
            // the child just after the header views; otherwise it is child 0. Only a list with no
            // header views gets that row re-selected at its current top offset.
            int firstVisible = mListView.getFirstVisiblePosition();
            View firstStory = mListView.getChildAt(firstVisible == 0 ? mListView.getHeaderViewsCount() : 0);
            if (firstStory != null) {
                int fromTop = firstStory.getTop();
                if (mListView.getHeaderViewsCount() == 0) {
                    setSelectionFromTop(mListView.getHeaderViewsCount() + firstVisible, fromTop);
                }
            }
        } else {
            setHeaderState(HEADER_EMPTY);
        }
        showHideNewStoriesButton();
    }

    /**
     * Picks the comments or stories wording, singular for a count of 1 and plural otherwise. A
     * count of 3 gives "3 " plus the plural, 1 gives "1 " plus the singular, and 0 gives the
     * plural alone. It then switches the header to READY.
     */
    private void showNewStoriesHeaderButton(int count, boolean isForComments) {
        Button button = (Button) mHeader.findViewById(R.id.new_stories_button);
        int stringId = isForComments ? R.string.new_comments : R.string.new_stories;
        if (count == 1) {
            stringId = isForComments ? R.string.new_comment : R.string.new_story;
        }
        if (count > 0) {
            button.setText(count + " " + getResources().getString(stringId));
        } else {
            button.setText(getResources().getString(stringId));
        }
        setHeaderState(HEADER_READY);
    }

    /**
     * Adds each nonzero scroll step to mScrollPosForActionBarHide. With an action bar of height
     * 56, a total of -40 followed by a step of -30 is clamped to -56. A step of +40 from -56 gives
     * -16, which is kept because it is not above 0. A positive total is clamped to 0. Without an
     * action bar the total is stored unclamped.
     */
    private void handleFeedScrollEvent(FeedScrollEvent event) {
        showHideNewStoriesButton();

        int distance = event.stepDistance;
        if (distance != 0) {
            // Feed scrolling up/down stuff
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

            int newTop = mScrollPosForActionBarHide + distance;
            ActionBar bar = getActivity().getActionBar();
            
            if (bar == null) {
                mScrollPosForActionBarHide = newTop;
            } else {
                if (newTop < -actionBarHeight) {
                    newTop = -actionBarHeight;
                    if (bar.isShowing()) {
                    }
                } else if (newTop > -(actionBarHeight / 2)) {
                    if (newTop > 0) {
                        newTop = 0;
                    }
                    if (!bar.isShowing()) {
                    }
                }

                mScrollPosForActionBarHide = newTop;
            }
        }
    }
    
    
    /**
     * Resolves the theme's actionBarSize attribute to pixels for the current display, or 0 if the
     * theme does not define it. Needs an attached activity.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }
    
    

    /**
     * The IntEvaluator override serves as a per-frame hook: each value it computes is written
     * straight to the button's translationY. The button slides from one action-bar height above
     * its place down to 0 in 150ms.
     */
    public void slideNewStoriesDown() {
        if (mNewStoriesButtonSlide != null) {
            mNewStoriesButtonSlide.cancel();
        }
        mNewStoriesButtonSlide = ValueAnimator.ofObject(new IntEvaluator() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                int value = super.evaluate(fraction, startValue, endValue);
                mNewStoriesButton.setTranslationY(value);
                return value;
            }
        }, -(getActionBarHeight()), 0).setDuration(150);
        mNewStoriesButtonSlide.setInterpolator( new AccelerateInterpolator());
        mNewStoriesButtonSlide.start();
    }

    /**
     * Reverse of slideNewStoriesDown, from 0 up to minus the action-bar height, over a longer
     * 250ms.
     */
    public void slideNewStoriesUp() {
        if (mNewStoriesButtonSlide != null) {
            mNewStoriesButtonSlide.cancel();
        }
        mNewStoriesButtonSlide = ValueAnimator.ofObject(new IntEvaluator() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                int value = super.evaluate(fraction, startValue, endValue);
                mNewStoriesButton.setTranslationY(value);
                return value;
            }
        },  0, -(getActionBarHeight())).setDuration(250);
        mNewStoriesButtonSlide.setInterpolator( new AccelerateInterpolator());
        mNewStoriesButtonSlide.start();
    }
	
	
    public void showHideNewStoriesButton() {
        View firstChild = mListView.getChildAt(0);

        // Show the button if there are new stories and the list is scrolled far
        // enough that the header's new stories button is off the screen
        if (mListView.getVisibility() == View.VISIBLE && firstChild != null && (firstChild.getTop() < 0) &&
				(latestPollEvent != null && latestPollEvent.newCount > 0 || mApp.feed().isAnticipatingNewStories())) {
            // Also stays hidden for comment polls when there is no band subscription.
            if (mNewStoriesButtonFade != null || mNewStoriesButtonShowing || (latestPollEvent != null && latestPollEvent.isComments && !mApp.subscriptions().isBandWithSubscription()) ) {
                return; // Do nothing if an animation is already in progress or
                        // the button is already showing
            }
            // The button is made transparent before it is made visible, so the fade starts from
            // nothing instead of flashing at its old alpha.
            mNewStoriesButton.setAlpha(0);
            mNewStoriesButton.setVisibility(View.VISIBLE);
			
			// The floating button shows only the plural wording, with no count, unlike the header
			// button.
			mNewStoriesButton.setText(latestPollEvent != null && latestPollEvent.isComments ? R.string.new_comments : R.string.new_stories);

            mNewStoriesButtonFade = mNewStoriesButton.animate().alpha(1).setDuration(200).setListener(new DoneAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mNewStoriesButtonFade = null;
                    mNewStoriesButtonShowing = true;
                }
            });
        } else {
            // mNewStoriesButtonFade acts as a lock. While any fade runs, a new show or hide
            // request is dropped instead of queued.
            if (mNewStoriesButtonFade != null || mNewStoriesButton.getVisibility() == View.GONE) {
                return; // Do nothing if an animation is in progress or the
                        // button is already hidden
            }
            mNewStoriesButtonFade = mNewStoriesButton.animate().alpha(0).setDuration(200).setListener(new DoneAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mNewStoriesButton.setVisibility(View.GONE);
                    mNewStoriesButtonFade = null;
                    mNewStoriesButtonShowing = false;
                }
            });
        }
        // Reached only when one of the two branches has just built a fade, so
        // mNewStoriesButtonFade is non-null here.
        mNewStoriesButtonFade.start();

    }

    /**
     * Cancels any fade in progress and starts a 500ms fade-out. ViewPropertyAnimator starts itself
     * on the next frame, so no start() call is needed. It then brings the action bar back and
     * syncs new stories.
     */
    public void onNewStoriesButtonClicked(View v) {

        if (mNewStoriesButtonFade != null) {
            mNewStoriesButtonFade.cancel();
        }
        mNewStoriesButtonFade = mNewStoriesButton.animate().alpha(0).setDuration(500).setListener(new DoneAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mNewStoriesButton.setVisibility(View.GONE);
                mNewStoriesButtonFade = null;
                mNewStoriesButtonShowing = false;
            }
        });

        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().show();
        }
        loadNewStories();

    }

    // <**** HEADER STUFF ****>

    protected void setHeaderState(int state) {
        // Looks the views up again by id rather than using mNewStoriesHeaderButton and
        // mFeedSyncProgress. A state other than the three constants leaves both views unchanged.
        Button button = (Button) mHeader.findViewById(R.id.new_stories_button);
        ProgressBar progress = (ProgressBar) mHeader.findViewById(R.id.feed_sync_progress);

        switch (state) {
            case HEADER_EMPTY:
                button.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case HEADER_READY:
                button.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                break;
            case HEADER_LOADING:
                progress.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                break;

        }

    }

    private void showNowPlaying() {
        mNowPlaying.setAlwaysHidden(false);
    }

    private void hideNowPlaying() {
        mNowPlaying.setAlwaysHidden(true);
    }

    /**
     * Acts only when the hosting activity is a FeedActivity, and passes this fragment to its show
     * or hide call.
     */
    private void showHideNowPlaying() {
        Boolean hideNowPlaying = shouldNowPlayingBeHidden();
        if (hideNowPlaying != null && getActivity() instanceof FeedActivity) {
            FeedActivity activity = (FeedActivity) getActivity();
            if (hideNowPlaying) {
                activity.hideNowPlaying(this);
            } else {
                activity.showNowPlaying(this);
            }
        }

    }

    /**
     * Hidden starts as true whenever the player's state is anything other than 2. Each visible row
     * tagged with an IPlayerHolder is checked, and a playing player view whose top edge lies
     * strictly between 0 and the display height also forces hiding. Returns false when the
     * fragment has no activity.
     */
    private Boolean shouldNowPlayingBeHidden() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        ArrayList<View> visibleTalreviaArt = new ArrayList<View>();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            if (child.getTag() != null && child.getTag() instanceof IPlayerHolder) {
                visibleTalreviaArt.add(child);
            }
        }
        boolean hideIt = mApp.player().getState() != 2;
        for (View child : visibleTalreviaArt) {
            IPlayerHolder holder = (IPlayerHolder) child.getTag();
            FeedPlayerView playerView = holder.getPlayerView();

            int[] screenLocation = new int[2];
            playerView.getLocationOnScreen(screenLocation);
            if (playerView.isPlaying() && screenLocation[1] > 0 && screenLocation[1] < height) {
                hideIt = true;
            }
        }
        return hideIt;
    }

    /**
     * The header shows the spinner until the resulting FeedPrependEvent reaches update(), which
     * sets it back to READY or EMPTY. The list jumps to position 0, the header, so the spinner is
     * in view.
     */
    private void loadNewStories() {
        setHeaderState(HEADER_LOADING);
        mListView.setSelectionFromTop(0, 0);
        mApp.feed().syncFeed(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                mApp.feed().markFeedRead();
                return true;
            }
        }, true);
    }

    /**
     * Precaching runs only once scrolling stops. The range is three stories either side of the
     * first visible story, never below index 0. For example, story index 5 passes 2 and 8, and
     * index 1 passes 0 and 4.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            int storyIndex = mAdapter.getItemIndexAtPosition(firstVisiblePosition);
            int startPrecachePosition = storyIndex > 2 ? storyIndex-3 : 0;
            int endPrecachePosition = storyIndex + 3;
            Feed model = getFeedModel();
            FeedAdapter.precacheFeedImages(getActivity(), model, startPrecachePosition, endPrecachePosition);
        }
    }

    /**
     * Every call publishes a scroll step first. Loading older stories starts when the last visible
     * row is within two of the total count. For example, with 25 items, first 20 and 3 visible, 23
     * >= 23 triggers a load. It is skipped while a load is in flight or at the end of the feed.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (BCLog.on()) {
        }

        fireScrollEvent(view, firstVisibleItem, visibleItemCount);

        if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
            if (mApp.feed() != null && mLoadMorePromise == null && !mApp.feed().isEndOfFeed()) {
                // The footer background is set when the getMonimation promise completes, with the
                // work posted to the main looper. The indicator shows only when the network is
                // connected. A non-null drawable must be an AnimationDrawable, since it is cast
                // and started.
                mApp.views().getMonimation().done(new Promise.DoneListener<Drawable>() {
                    @Override
                    public void onPromiseDone(final Drawable data) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                mLoadingMoreIndicator.setVisibility(mApp.network().isConnected() ? View.VISIBLE : View.GONE);
                                if (data != null) {
                                    if (Utils.apiAtLeast(16)) {
                                        mLoadingMoreIndicator.setBackground(data);
                                    } else {
                                        mLoadingMoreIndicator.setBackgroundDrawable(data);
                                    }
                                    ((AnimationDrawable) mLoadingMoreIndicator.getBackground()).start();
                                } else {
                                    if (BCLog.on()) {
                                        BCLog.e("FeedListView saw an out of memory error loading the monimation. Falling back to system spinny.");
                                    }
                                    // With no drawable, the footer falls back to the platform
                                    // horizontal progress drawable, sized to a 30dp square.
                                    mLoadingMoreIndicator.setBackgroundResource(android.R.drawable.progress_horizontal);
                                    ViewGroup.LayoutParams params = mLoadingMoreIndicator.getLayoutParams();
                                    ViewUtils views = mApp.views();
                                    params.width = (int) views.dipToPixels(30);
                                    params.height = (int) views.dipToPixels(30);
                                    mLoadingMoreIndicator.setLayoutParams(params);
                                }
                            }
                        });
                    }
                });

                // Both the success and error listeners clear the promise and hide the indicator,
                // so the next scroll near the end can try again.
                mLoadMorePromise = mApp.feed().loadOlderStories();
                mLoadMorePromise.done(new Promise.MainThreadDoneListener<Void>() {
                    @Override
                    public void onPromiseDoneMain(Void data) {
                        mLoadMorePromise = null;
                        mLoadingMoreIndicator.setVisibility(View.GONE);

                    }
                }).error(new Promise.MainThreadErrorListener() {

                    @Override
                    public void onPromiseErrorMain(String message, Throwable err) {
                        mLoadMorePromise = null;
                        mLoadingMoreIndicator.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Snapshots the top of each visible row by adapter position, then looks for the first
     * position, in ascending key order, that appears in both the old and new snapshots. For
     * example, old {4:-10, 5:90} and new {4:-30, 5:70} give a step of -20.
     */
    public void fireScrollEvent(AbsListView view, int firstVisibleItem, int visibleItemCount) {
        SparseIntArray oldPos = mPositions;
        mPositions = new SparseIntArray();
        int i;
        for (i = 0; i < visibleItemCount; i++) {
            View child = view.getChildAt(i);
            mPositions.put(firstVisibleItem + i, child.getTop());
        }

        // With no previous snapshot, or no shared position after a large jump, a step of 0 is
        // published. Integer.MIN_VALUE serves as the not-found marker.
        if (oldPos != null) {
            for (i = 0; i < oldPos.size(); i++) {
                int pos = oldPos.keyAt(i);
                int oldPosY = oldPos.get(pos);
                Integer newPosY = mPositions.get(pos, Integer.MIN_VALUE);
                if (newPosY != Integer.MIN_VALUE) {
                    observable.notifyObservers(new FeedScrollEvent(mListView, newPosY - oldPosY));
                    return;
                }
            }
        }
        observable.notifyObservers(new FeedScrollEvent(mListView, 0));

    }

    /**
     * stepDistance is the change in a row's top. It is negative when rows move up the screen and 0
     * when it cannot be measured.
     */
    public static class FeedScrollEvent {
        public final View scrolledView;
        public final int stepDistance;

        public FeedScrollEvent(View scrolledView, int stepDistance) {
            this.scrolledView = scrolledView;
            this.stepDistance = stepDistance;
        }
    }

    /**
     * Position 0 is the header view, so this shows the header rather than the first story.
     */
    public void scrollToTop() {
        mListView.setSelection(0);
    }

    /**
     * The item index is a ListView position that counts header views. The call runs now if the
     * list is wired, or is queued for onReady otherwise.
     */
    public void setSelectionFromTop(final int resumeScrollItemIndex, final int resumeScrollPosition) {
        Runnable doit = new Runnable() {

            @Override
            public void run() {
                mListView.setSelectionFromTop(resumeScrollItemIndex, resumeScrollPosition);
            }
        };
        if (mReady) {
            doit.run();
        } else {
            mOnReadyRunnables.add(doit);
        }

    }

    /**
     * Looks up the first story with the track and selects it at an offset, then smooth-scrolls by
     * the same offset over 100ms, so the story glides to the top from the side it was on. Stories
     * below the first visible row start 200dp lower. Stories above it, other than index 0, start
     * 200dp minus the action-bar height higher: with 200dp as 400px and a 112px bar, the offset is
     * -288. Without animation both values are 0. The action bar is then hidden.
     */
    public void scrollToFirstTrackStory(final Player.Track track, final boolean withAnimation) {
        Runnable doit = new Runnable() {

            @Override
            public void run() {
                int storyIndex = getFeedModel().indexOfFirstStoryWithTrack(track.id);
                if (storyIndex != -1) {
                    final int firstVisible = mListView.getFirstVisiblePosition();
                    int scrollAmount = 0;
                    if (withAnimation) {
                        if (firstVisible < storyIndex) {
                            scrollAmount = (int) mApp.views().dipToPixels(200);
                        } else if (firstVisible > storyIndex && storyIndex != 0) {
                            int actionBarHeight = 0;
                            TypedValue tv = new TypedValue();
                            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            }
                            scrollAmount = -((int) mApp.views().dipToPixels(200) - actionBarHeight);
                        }
                    }
                    final int finalScrollAmount = scrollAmount;
                    // The story index goes through getItemPositionAtIndex and is shifted by the
                    // header count to become a ListView position.
                    setSelectionFromTop(mAdapter.getItemPositionAtIndex(storyIndex) + mListView.getHeaderViewsCount(), finalScrollAmount);

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.smoothScrollBy(finalScrollAmount, 100);

                            if (getActivity() != null && getActivity().getActionBar() != null) {
                                getActivity().getActionBar().hide();
                            }
                        }
                    });

                }
            }
        };
        if (mReady) {
            doit.run();
        } else {
            mOnReadyRunnables.add(doit);
        }
    }

    /**
     * The model returns a pair of the story index and the index within its collection, and -1 as
     * the story index means no match. Scrolling is skipped if any visible row's holder shows the
     * same story object with a visible on-screen rect. Otherwise the story is selected 150dp above
     * the top.
     */
    public void scrollToFirstFanStory(final Player.Track track) {
        Runnable doit = new Runnable() {

            @Override
            public void run() {
                int[] storyAndCollectionIndex = getFeedModel().indexOfFirstFanStoryWithTrack(track.id);
                final int storyIndex = storyAndCollectionIndex[0];
                final int collectionIndex = storyAndCollectionIndex[1];
                if (storyIndex != -1) {
                    final IFanStory fanStory = (IFanStory) getFeedModel().stories.get(storyIndex);
                    int firstVisible = mListView.getFirstVisiblePosition();
                    boolean dontScroll = false;
                    for (int i = 0; i < mListView.getChildCount(); i++) {
                        View child = mListView.getChildAt(i);
                        Object tag = child.getTag();
                        if (tag != null && tag instanceof ViewHolder) {
                            ViewHolder holder = (ViewHolder) tag;
                            Rect r = new Rect();
                            if (holder.getStory() == fanStory) {
                                if (child.getGlobalVisibleRect(r)) {
                                    dontScroll = true;
                                    break;
                                }
                            }
                        }
                    }

                    final int itemPositionAtIndex = mAdapter.getItemPositionAtIndex(storyIndex);
                    if (firstVisible != mAdapter.getItemPositionAtIndex(storyIndex) && !dontScroll) {
                        int scrollOffset = (int) mApp.views().dipToPixels(150);
                        setSelectionFromTop(mListView.getHeaderViewsCount() + itemPositionAtIndex, -scrollOffset);
                    }

                    // After layout, the row is located at index header count plus its distance
                    // from the first visible position plus 2. The row's tag is cast to
                    // CollectionScrollerHolder. The story model and the holder both get the
                    // collection index and the expanded flag. If no row exists at that index,
                    // nothing is expanded.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            final int offset;

                            final int firstVisible = mListView.getFirstVisiblePosition();
                            if (getActivity() != null) {

                                if (getActivity().getActionBar() != null) {
                                    getActivity().getActionBar().hide();
                                }
                                if (firstVisible != mAdapter.getItemPositionAtIndex(storyIndex)) {
                                    offset = mAdapter.getItemPositionAtIndex(storyIndex) - firstVisible;
                                } else {
                                    offset = 0;
                                }
                                View v = mListView.getChildAt(mListView.getHeaderViewsCount() + offset + 2);
                                CollectionScrollerHolder holder = null;
                                if (v != null) {
                                    holder = (CollectionScrollerHolder) v.getTag();
                                }
                                if (holder != null) {
                                    fanStory.setCollectionSnapIndex(collectionIndex);
                                    fanStory.setCollectionExpanded(true);
                                    holder.setExpandedTo(collectionIndex, true);
                                }
                            }
                        }
                    });

                }
            }
        };
        if (mReady) {
            BCLog.d("FeedFragment - doing it now too");
            doit.run();
        } else {
            BCLog.d("FeedFragment - not ready. adding to queue");

            mOnReadyRunnables.add(doit);
        }

    }

}
