/*
 * Hosts the now-playing area: a frame holding a one-page ViewPager of NowPlayingBar, a tab strip
 * and a clickable shadow view. Expanding and collapsing swap the pager container's layout params
 * between a zero-height and a wrap-content form, and a CHANGING layout transition animates the
 * change. While attached, it observes the queue manager and playback controller: an empty queue
 * collapses the panel, and playback events push the navigation strategy to the bars again. The
 * private pager adapter creates the bar and passes on the swipe controller, navigation strategy
 * and queue preparer.
 */
package com.mivevex.android.nowplaying.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import playerevents.PlaybackEvent;
import playerevents.QueueEvent;
import shadow.ShadowAnimator;

import com.mivevex.android.R;
import com.mivevex.android.nowplaying.NowPlayingListener;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.google.android.material.tabs.TabLayout;

import services.AppServices;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class NowPlayingContainer extends FrameLayout implements NowPlayingPanel, SwipeController.SwipeTarget, Observer {

    private NowPlayingPagerAdapter pagerAdapter;

    @BindView(R.id.now_playing_pager_container) ViewGroup mPagerContainer;
    @BindView(R.id.now_playing_pager) NowPlayingViewPager mViewPager;
    @BindView(R.id.now_playing_tabs) TabLayout mTabs;
    @BindView(R.id.now_playing_bg) View mShadow;

    private SwipeController swipeController;
    private ShadowAnimator shadowAnimator;

    /**
     * Both params use bottom gravity. Collapsed has height 0 and expanded uses WRAP_CONTENT, so
     * swapping them changes the container's height.
     */
    private FrameLayout.LayoutParams collapsedParams;
    private FrameLayout.LayoutParams expandedParams;

    /**
     * Kept across detach and reattach; onAttachedToWindow restores the shadow and params from it.
     */
    private boolean expanded;

    private Unbinder unbinder;

    public NowPlayingContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.nowplaying_container, this, true);
        unbinder = ButterKnife.bind(this);

        // The shadow animator drives the shadow view
        shadowAnimator = new ShadowAnimator(mShadow);

        // Prepare the bar and its touch helper
        float minSwipeDist = isInEditMode() ? 100 : AppServices.getDisplayUtil().dpToPx(60);
        // This field holds the only strong reference shown to the controller; the adapter refers
        // to it only weakly.
        swipeController = new SwipeController(this, minSwipeDist);
        pagerAdapter = new NowPlayingPagerAdapter(swipeController);
        mViewPager.setAdapter(pagerAdapter);

        // Hide tab controls if not more than one view exists
        if (pagerAdapter.getCount() == 1) {
            mTabs.setVisibility(GONE);
        }

        // Create the two layout params
        collapsedParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        collapsedParams.gravity = Gravity.BOTTOM;

        expandedParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        expandedParams.gravity = Gravity.BOTTOM;

        // Change layout transition to enable animation of the enclosing container
        LayoutTransition transition = new LayoutTransition();
        // Only CHANGING is enabled, so layout param swaps animate while adding or removing
        // children does not.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.APPEARING);
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        setLayoutTransition(transition);
    }

    @Override
    protected void onAttachedToWindow() {
        // After a detach both the bindings and the shadow animator were dropped, so both are
        // rebuilt for the newly bound shadow view.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
            shadowAnimator = new ShadowAnimator(mShadow);
        }

        if (!isInEditMode()) {
            AppServices.getQueueManager().getObservable().addObserver(this);
            PlaybackController.getInstance().getObservable().addObserver(this);
            AppServices.getNavigation().registerListener(this);
        }

        super.onAttachedToWindow();

        // Restores the shadow and container height to match the expanded flag.
        if (expanded) {
            shadowAnimator.show();
        } else {
            shadowAnimator.setVisibility(GONE);
        }

        // Setup pager/bar container's dimensions
        mPagerContainer.setLayoutParams(expanded ? expandedParams : collapsedParams);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unbind nulls the bound views; expand and collapse check for a null unbinder and return
        // early while unbound.
        unbinder.unbind();
        shadowAnimator = null;
        unbinder = null;

        if (!isInEditMode()) {
            PlaybackController.getInstance().getObservable().deleteObserver(this);
            AppServices.getQueueManager().getObservable().deleteObserver(this);
        }
    }

    @OnClick(R.id.now_playing_bg)
    void onShadowClicked() {
        collapse();
    }

    @Override
    public View getSwipingView() {
        return mPagerContainer;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public void refreshBars() {
        pagerAdapter.refreshNavigation();
    }

    @Override
    public void setNavigationStrategy(NowPlayingListener strategy) {
        pagerAdapter.setNavigationStrategy2(strategy);
    }

    @Override
    public void setQueuePreparer(PlayerView.QueuePreparer preparer) {
        pagerAdapter.setQueuePreparer2(preparer);
    }

    /**
     * A collapsed panel expands only while playback is playing; otherwise collapse runs again and
     * re-applies the collapsed params.
     */
    @Override
    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            if (PlaybackController.getInstance().isPlaying()) {
                expand();

            } else {
                collapse();
            }
        }
    }

    public void expand() {
        // Does nothing when already expanded or while the views are unbound.
        if (expanded || unbinder == null) return;

        mPagerContainer.setVisibility(VISIBLE);
        mPagerContainer.setLayoutParams(expandedParams);
        shadowAnimator.show();
        expanded = true;
    }

    @Override
    public void collapse() {
        // Has no expanded check, so it re-applies the collapsed params and hides the shadow even
        // when already collapsed.
        if (unbinder == null) {
            return;
        }

        mPagerContainer.setLayoutParams(collapsedParams);
        shadowAnimator.setVisibility(GONE);
        expanded = false;
    }

    @Override
    public void update(Observable observable, Object o) {
        // An empty queue collapses the panel.
        if (o instanceof QueueEvent && ((QueueEvent) o).getQueue().getItems().isEmpty()) {
            collapse();
        }

        if (o instanceof PlaybackEvent) {
            refreshBars();
        }
    }

    /**
     * Holds the bar views in a fixed array. It keeps only weak references to the swipe controller
     * and navigation strategy, so it does not keep them alive.
     */
    private static class NowPlayingPagerAdapter extends PagerAdapter {

        private final View[] bars;
        private final WeakReference<SwipeController> controllerRef;
        private WeakReference<NowPlayingListener> navigationStrategyRef;

        NowPlayingPagerAdapter(SwipeController controller) {
            navigationStrategyRef = new WeakReference<>(null);
            this.controllerRef = new WeakReference<>(controller);
            this.bars = new View[1];
        }

        /**
         * Returns the index of a known bar, or POSITION_NONE for any other object.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < bars.length; i++) {
                if (bars[i].equals(object)) {
                    return i;
                }
            }

            // Not one of the bars
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return bars.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Position 0 creates the bar. Storing it in bars lets later strategy and preparer updates
         * reach it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            if (position == 0) {
                view = createBar(container.getContext());
            }

            container.addView(view);
            bars[position] = view;
            return view;
        }

        View createBar(Context context) {
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.WRAP_CONTENT;

            NowPlayingBar bar = new NowPlayingBar(context);
            bar.setLayoutParams(params);
            // Touches go to the swipe controller; once it has been collected, the listener returns
            // false and the touch is not consumed.
            bar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    SwipeController swipe = NowPlayingPagerAdapter.this.controllerRef.get();
                    return swipe != null && swipe.handleTouch(event);
                }
            });

            // A strategy set before the bar existed is applied as soon as the bar is created.
            NowPlayingListener strategy = navigationStrategyRef.get();
            if(strategy != null)
                bar.setNavigationStrategy(strategy);
            return bar;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bars entry is left in place, so refreshNavigation and setQueuePreparer2 still
            // reach a removed bar.
            container.removeView((View) object);
        }

        void setNavigationStrategy2(NowPlayingListener strategy) {
            // Replaces the weak reference and then pushes the strategy to the existing bars right
            // away.
            navigationStrategyRef = new WeakReference<>(strategy);
            refreshNavigation();
        }

        void refreshNavigation() {
            NowPlayingListener strategy = navigationStrategyRef.get();
            // Does nothing once the strategy is unset or has been collected.
            if(strategy == null)return;

            for (View view : bars) {
                // The instanceof check skips array slots that are still null.
                if (view instanceof NavigationAware) {
                    ((NavigationAware) view).setNavigationStrategy(strategy);
                }
            }
        }

        /**
         * The preparer is not stored, so only bars that already exist receive it.
         */
        void setQueuePreparer2(PlayerView.QueuePreparer preparer) {
            for (View view : bars) {
                if (view instanceof NowPlayingBar) {
                    ((NowPlayingBar) view).setQueuePreparer(preparer);
                }
            }
        }
    }
}
