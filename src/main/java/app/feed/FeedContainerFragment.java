/*
 * Hosts the feed's tab strip and ViewPager, fills the pager from a StoryPagerAdapter and decides
 * which tab and story to show. onCreateView builds or reuses one root view and replaces its pager,
 * tab and toolbar listeners. onResume installs the toolbar as the action bar, calls loadFeedTabs
 * and registers this fragment with the app bar, both event buses and MonkeyMode; onPause removes
 * those same registrations. A tab and story token picked in onAfterCreate, from the currently
 * playing feed track, are stored in the pending fields until loadFeedTabs can apply them. App bar
 * scrolling toggles the feed, the tabs and new-story highlighting through the home feed controller
 * and the adapter.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.cast.CastController;
import com.mivevex.android.cast.CastMenuFragment;
import com.mivevex.android.shared.ui.ButtonGroup;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.Collection;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import api.Controllers;
import app.auth.LoginController;
import app.input.GestureSource;
import app.input.MultiTapDetector;
import app.model.FlagHolder;
import app.model.LabelHolder;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.search4.PressableTouchListener;
import app.stats.StatsController;
import app.ui.base.InsetsPaddingListener;
import app.ui.base.TabLayoutPageListener;
import app.ui.common.ItemActionListener;
import app.ui.common.TrackingActivity;
import com.mivevex.android.home.widget.SharedViewPool;
import story.FlagValue;
import ui.auth.LoginClickListener;
import util.StringUtils;

/**
 * Fragment holding the feed tabs and their pager.
 */
public class FeedContainerFragment extends CastMenuFragment
        implements ItemActionListener, AppBarLayout.OnOffsetChangedListener, Observer, MonkeyHandler {
    /**
     * Kept across view recreation: onCreateView returns this same hierarchy again, and
     * onDestroyView detaches it from its parent so it can be re-added.
     */
    public View rootView;

    /**
     * Stays true until loadFeedTabs has run once, so only the first call can fall through to
     * selecting unread stories.
     */
    public boolean firstLoad = true;

    /**
     * Groups for loadFeedTabs to select; onAfterCreate sets them and loadFeedTabs replaces them
     * with the controller's visible groups before use.
     */
    public Collection<StoryGroup> pendingGroups;
    /**
     * Story to scroll to together with the pending groups; cleared once loadFeedTabs has applied
     * it.
     */
    public FeedToken pendingToken;

    /**
     * Holds the groups chosen in onAfterCreate, because loadFeedTabs overwrites pendingGroups;
     * when set, these groups are selected instead.
     */
    public Collection<StoryGroup> pendingFallbackGroups;

    /**
     * Created on the first loadFeedTabs call and reattached to the new tab and pager views after
     * the view is rebuilt, so its state outlives the views.
     */
    public StoryPagerAdapter feedPagerAdapter;
    /**
     * Gesture detector for the toolbar, created in onCreateView; onDestroyView clears its
     * listener.
     */
    public MultiTapDetector<Toolbar> toolbarScrollHelper;
    public Toolbar toolbar;
    /**
     * Kept so the listener from an earlier onCreateView can be removed from the reused pager
     * before a new one is added, which prevents duplicate registrations.
     */
    public TabLayout.TabLayoutOnPageChangeListener pageChangeListener;
    /**
     * Same pattern as pageChangeListener, for the tab strip.
     */
    private TabLayoutPageListener tabSelectedListener;

    /**
     * Reused by onOffsetChanged on every offset change, so resolveAttribute writes into the same instance each
     * time.
     */
    public final TypedValue typedValue = new TypedValue();

    @Override
    public ActionBarMode2 getActionBarMode() {
        return ActionBarMode2.SHOW;
    }

    /**
     * Example: if actionBarSize resolves to 112 px, an offset of -120 enables tabs and
     * highlighting (120 >= 112), and an offset of -50 disables both. Offset 0 (app bar fully
     * expanded) is the only value that enables the feed.
     */
    @Override
    public void onOffsetChanged(AppBarLayout layout, int offset) {
        Controllers.getHomeFeedController().setFeedEnabled(offset == 0);

        // Threshold is the action bar height, or 30 scaled when the attribute is missing
        int triggerOffset = (int) Controllers.getViewUtils().dpToPx(30.0f);

        // Returns false when the theme lacks the attribute, which leaves the dp fallback in place.
        boolean toolbarFound = layout.getContext().getTheme().resolveAttribute(
            R.attr.actionBarSize, typedValue, true
        );

        if (toolbarFound) {
            triggerOffset = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        // Both branches set the controller and the adapter to the same value; the adapter is null
        // until loadFeedTabs first runs.
        boolean shouldRefresh = Math.abs(offset) >= triggerOffset;
        if (shouldRefresh) {
            Controllers.getHomeFeedController().setTabEnabled(true);

            if (feedPagerAdapter != null) {
                feedPagerAdapter.setHighlightNew(true);
            }
        }
        else {
            Controllers.getHomeFeedController().setTabEnabled(false);

            if (feedPagerAdapter != null) {
                feedPagerAdapter.setHighlightNew(false);
            }
        }
    }

    /**
     * Turns on this fragment's options menu and starts a feed load only when the controller
     * reports no feed, so re-creating the activity does not reload an existing feed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        BCLog.UI_LOG.debug();
        super.onActivityCreated(savedInstanceState);

        // A detached fragment has no activity, so menu work and loading are skipped.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        setHasOptionsMenu(true);
        activity.invalidateOptionsMenu();

        if (!Controllers.getHomeFeedController().hasFeed()) {
            Controllers.getHomeFeedController().loadGroup(null);
        }
    }

    /**
     * Only when the extras ask to show now playing and the current track came from the feed does
     * this pick that track's tab and story; otherwise nothing changes.
     */
    @Override
    public void onAfterCreate(Bundle extras) {
        super.onAfterCreate(extras);

        if (extras.getBoolean("com.mivevex.android.root.RootActivity.SHOW_NOW_PLAYING")) {
            TrackInfo track = PlayerController.getInstance().getCurrentTrack();

            if (track != null && track.isFeed()) {
                FeedController.FeedTab tab = track.getFeedMetadata().getFeedTab();
                String feedToken = track.getFeedMetadata().getStoryToken();

                // Without both a tab and a token there is nothing to navigate to.
                if (tab == null || StringUtils.isEmpty(feedToken)) {
                    return;
                }

                // parse can yield null; that case selects the tab without scrolling to a story.
                FeedToken token = FeedToken.parse(feedToken);
                Set<StoryGroup> groups = Collections.singleton(StoryGroup.fromFeedTab(tab));

                // Ready to show feed tab; jump to token or remain at top
                if (isResumed() && feedPagerAdapter != null) {
                    if (token != null) {
                        feedPagerAdapter.selectGroupsWithToken(groups, token);
                    }
                    else {
                        feedPagerAdapter.selectGroups(groups);
                    }
                }
                // Not ready to show feed; store tab and token
                else {
                    // Applied by loadFeedTabs on the next onResume; the same set goes to the
                    // fallback field so it survives loadFeedTabs overwriting pendingGroups.
                    pendingGroups = groups;
                    pendingToken = token;
                    pendingFallbackGroups = groups;
                }
            }
        }
    }

    /**
     * Gives the pager the feed adapter, then picks one selection in priority order: a pending
     * controller refresh selects FEED, else pending groups (with token if any), else unread
     * stories on the first call only. Returns without effect when the fragment has no view.
     */
    public final void loadFeedTabs() {
        View view = getView();
        if (view == null) {
            return;
        }

        // This overwrites any groups stored by onAfterCreate. The stored groups are instead kept
        // in pendingFallbackGroups, which wins when it is set.
        pendingGroups = Controllers.getHomeFeedController().getVisibleGroups();
        TabLayout feedTabs = (TabLayout) view.findViewById(R.id.tabs);
        ViewPager feedPager = (ViewPager) view.findViewById(R.id.feed_viewpager);

        // Pager has no feed adapter yet: create or reattach it
        if (!(feedPager.getAdapter() instanceof StoryPagerAdapter)) {
            if (feedPagerAdapter == null) {
                feedPagerAdapter = new StoryPagerAdapter(getActivity(), getChildFragmentManager(), feedTabs, feedPager);
            }
            else {
                feedPagerAdapter.attach(feedTabs, feedPager);
            }
            feedPager.setAdapter(feedPagerAdapter);

        }
        else {
            feedPagerAdapter.rebuildTabs();
        }

        // In this branch the pending token and fallback groups are not cleared, so they remain
        // stored after this call.
        if (Controllers.getHomeFeedController().consumePendingFeedRefresh(true)) {
            feedPagerAdapter.selectGroups(Collections.singleton(StoryGroup.FEED));
        }
        // Pending groups: show them, at the pending token if there is one
        else if (pendingGroups != null) {
            if (pendingToken != null) {
                // Example: onAfterCreate stored {X} with token T; pendingGroups now holds the
                // visible groups, but the fallback {X} is non-null, so X is selected and scrolled
                // to T.
                Collection<StoryGroup> fallbackGroups = pendingFallbackGroups == null ? pendingGroups : pendingFallbackGroups;
                feedPagerAdapter.selectGroupsWithToken(fallbackGroups, pendingToken);
            }
            else {
                feedPagerAdapter.selectGroups(pendingFallbackGroups == null ? pendingGroups : pendingFallbackGroups);
            }

            // Cleared so the stored selection is applied once and not repeated on later resumes.
            pendingGroups = null;
            pendingToken = null;
            pendingFallbackGroups = null;
        }

        else if (firstLoad) {
            feedPagerAdapter.selectUnread(false);
        }

        // Set after every branch, so selectUnread(false) can only happen on the first call.
        firstLoad = false;
    }

    /**
     * Shows the left login button while logged out and hides it otherwise; does nothing before
     * onCreateView has built rootView.
     */
    public final void updateLoginButton() {
        if (rootView == null) {
            return;
        }

        TextView buttonLeft = (TextView) rootView.findViewById(R.id.login_button_left);

        if (!LoginController.isLoggedIn()) {
            buttonLeft.setVisibility(View.VISIBLE);
        }
        else {
            buttonLeft.setVisibility(View.GONE);
        }
    }
    ////
    // Fragment lifecycle events.
    ////

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cast_menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Because rootView may be reused, listeners left from the previous call are removed before new
     * ones are attached to the same pager and tabs.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If a rootView has been previously created, we can re-use it instead of creating a new one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.feed_container_fragment, container, false);
        }

        TabLayout feedTabs = (TabLayout) rootView.findViewById(R.id.tabs);
        ViewPager feedPager = (ViewPager) rootView.findViewById(R.id.feed_viewpager);

        if (pageChangeListener != null) {
            feedPager.removeOnPageChangeListener(pageChangeListener);
        }

        pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(feedTabs);
        feedPager.addOnPageChangeListener(pageChangeListener);
        feedPager.setOffscreenPageLimit(0);
        if (tabSelectedListener != null) {
            feedTabs.removeOnTabSelectedListener(tabSelectedListener);
        }
        tabSelectedListener = new TabLayoutPageListener(feedTabs, feedPager);
        feedTabs.addOnTabSelectedListener(tabSelectedListener);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbarScrollHelper = new MultiTapDetector<>(toolbar);
        // Only event value 0 opens the admin screen; other events are ignored.
        toolbarScrollHelper.setListener(new GestureSource.GestureListener<Toolbar>() {
            @Override
            public void onEvent(Toolbar toolbar, int event) {
                if (event == 0) {
                    TellaTo.getInstance().openAdmin();
                }
            }
        });

        toolbar.setOnTouchListener(new PressableTouchListener<Toolbar>(toolbarScrollHelper));

        // The click listener is attached only if logged out when the view is built;
        // updateLoginButton later changes only the button's visibility.
        if (!LoginController.isLoggedIn()) {
            TextView login = (TextView) rootView.findViewById(R.id.login_button_left);
            login.setVisibility(View.VISIBLE);
            login.setOnClickListener(new LoginClickListener(AuthReferrer.FEED_ACTIONBAR_BUTTON));
        }

        // Pads the root view from window insets; onResume calls requestApplyInsets to dispatch
        // them again.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsPaddingListener((ViewGroup) rootView));
        rootView.requestLayout();

        return rootView;
    }

    /**
     * Any button in the group leads to the same selectUnread(true); actions before the adapter
     * exists are ignored.
     */
    @Override
    public void onItemAction(ButtonGroup source, View button) {
        if (feedPagerAdapter == null) {
            return;
        }

        feedPagerAdapter.selectUnread(true);
    }

    /**
     * Resets the shared view pool, which HomeFeedFragment's lists also use, while tearing down the
     * view, then detaches rootView and unhooks its listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onDestroyView() {
        BCLog.UI_LOG.debug();

        SharedViewPool.reset();
        super.onDestroyView();

        if (rootView != null) {
            // rootView is kept for reuse by onCreateView, and a view can have only one parent, so it is
            // detached here. removeAllViews drops every child of that parent, not just rootView.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }

        // Relies on onCreateView having set toolbar and toolbarScrollHelper.
        toolbar.setOnTouchListener(null);
        toolbarScrollHelper.clearListener();
        if (rootView != null && pageChangeListener != null) {
            ((ViewPager) rootView.findViewById(R.id.feed_viewpager)).removeOnPageChangeListener(pageChangeListener);
        }
        // Nulled so the next onCreateView does not try to remove a listener that is already gone.
        pageChangeListener = null;
    }

    ////
    // Monkey handler events
    ////
    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        // When the test mode allows the "feed_page_change" action, the pager moves with animation
        // to a page picked by mode.nextRandomInt from the adapter's page count; with no view or
        // adapter nothing happens.
        View view = getView();
        if (view != null) {
            ViewPager pager = (ViewPager) view.findViewById(R.id.feed_viewpager);
            PagerAdapter pagerAdapter = pager.getAdapter();

            if (pagerAdapter != null && mode.shouldRun("feed_page_change", 1000)) {
                pager.setCurrentItem(mode.nextRandomInt(pagerAdapter.getCount()), true);
            }
        }
    }

    /**
     * Reverses onResume: removes the offset listener, both observers and the monkey handler.
     */
    @Override
    public void onPause() {
        BCLog.UI_LOG.debug();
        super.onPause();

        View view = getView();
        if (view != null) {
            AppBarLayout appBar = (AppBarLayout) view.findViewById(R.id.appbar);
            appBar.removeOnOffsetChangedListener(this);

            // Paired with the observers and handler added in onResume; both sides act only when a view
            // exists.
            Controllers.getHomeFeedController().eventBus.deleteObserver(this);
            TellaTo.appEvents.deleteObserver(this);
            MonkeyMode.getInstance().removeHandler(this);
        }
    }

    /**
     * Acts by payload type: FlagValue expands or collapses the app bar without animation,
     * FlagHolder and LabelHolder refresh the login button and the menu, and CastState is passed to
     * the superclass. Other payloads are ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FlagValue) {
            View view = getView();
            if (view != null) {
                AppBarLayout appBar = (AppBarLayout) view.findViewById(R.id.appbar);
                FlagValue flagValue = (FlagValue) data;
                appBar.setExpanded(flagValue.isEnabled(), false);
            }
        }

        if (data instanceof FlagHolder || data instanceof LabelHolder) {
            // Reset visibility.
            updateLoginButton();

            Activity activity = getActivity();
            if (activity!= null) {
                activity.invalidateOptionsMenu();
            }
        }

        if (data instanceof CastController.CastState) {
            super.update(observable, data);
        }
    }

    /**
     * Registration happens only with both an activity and a view, matching the view check in
     * onPause. loadFeedTabs runs before any observer is added.
     */
    @Override
    public void onResume() {
        BCLog.UI_LOG.debug();
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        View view = getView();

        if (activity == null || view == null) {
            return;
        }

        activity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        ViewCompat.requestApplyInsets(view);
        // Applies any tab and token stored by onAfterCreate while the fragment was not resumed.
        loadFeedTabs();

        AppBarLayout appBar = (AppBarLayout) view.findViewById(R.id.appbar);
        appBar.addOnOffsetChangedListener(this);

        Controllers.getHomeFeedController().eventBus.addObserver(this);
        TellaTo.appEvents.addObserver(this);

        updateLoginButton();
        MonkeyMode.getInstance().addHandler(this);

        ((TrackingActivity) getBaseActivityOrNull()).stopTrackingReferrer();

        // The view is counted in stats only for logged-in users.
        if (LoginController.isLoggedIn()) {
            StatsController.getInstance().recordEvent("feed_full_view");
        }
    }
}
