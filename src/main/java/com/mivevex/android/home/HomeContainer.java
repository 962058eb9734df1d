package com.mivevex.android.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.Analytics;
import appbar.AppBarEvent;
import bundles.BundleHelper;
import buttons.ButtonEvents;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthManager;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.auth.widget.LoginButtonListener;
import com.mivevex.android.cast.CastBaseFragment;
import com.mivevex.android.cast.CastEvents;
import com.mivevex.android.home.widget.HomeWidgetManager;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.RefreshListener;
import com.mivevex.android.shared.ToolbarConfig;
import com.mivevex.android.view.BaseActivity;
import com.mivevex.android.view.ScrollableListener;
import com.mivevex.android.widget.TabPagerLink;
import com.mivevex.android.widget.WindowInsetsListener;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.StringUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import androidx.core.view.ViewCompat;
import fan.FanDataEvent;
import fan.FanStateEvent;
import gestures.HeldViewHolder;
import gestures.Listeners;
import services.AppServices;
import touch.TouchHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * Hosts the feed tabs and pager. Observer and listener registration happens in onResume() and is undone
 * in onPause(), so each registration here needs a matching removal there.
 */
public class HomeContainer extends CastBaseFragment implements ButtonEvents.ButtonEventListener, ScrollableListener,
        AppBarLayout.OnOffsetChangedListener, Observer {
    /**
     * Kept after the view is torn down so onCreateView returns the same inflated view instead of
     * inflating again. onDestroyView() detaches it from its old parent so it can be attached again.
     */
    private View rootView;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    private Unbinder unbinder;
    private HeldViewHolder<Toolbar> toolbarHolder;

    PlayerApplication playerApplication;

    /**
     * Only the first setupFeedAdapter call with nothing pending calls loadFeed(false). It is
     * cleared after every call, whichever branch ran.
     */
    private boolean firstLoad = true;

    private FeedAdapter feedAdapter;
    private boolean appBarExpanded; // True while the app bar is fully expanded
    /**
     * Reused on every offset change so scrolling does not allocate a new TypedValue per event.
     */
    private TypedValue actionBarTypedValue = new TypedValue();
    private TabLayout.TabLayoutOnPageChangeListener pageListener;
    private TabPagerLink tabListener;

    /**
     * Values from restoreState that arrive before the adapter exists. setupFeedAdapter applies
     * these three and then clears them together.
     */
    private Collection<StoryGroup> pendingStoryGroups;
    private FeedToken pendingToken;
    private Collection<StoryGroup> pendingResumeGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View localRootView = (rootView != null) ? rootView : inflater.inflate(R.layout.feed_container_fragment, container, false);

        unbinder = ButterKnife.bind(this, localRootView);

        TabLayout tabs = (TabLayout) localRootView.findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) localRootView.findViewById(R.id.feed_viewpager);
        // A reused root view keeps the same pager, so the listener from the previous pass is
        // removed first. Otherwise every re-creation would stack another tab listener.
        if (pageListener != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        pageListener = new TabLayout.TabLayoutOnPageChangeListener(tabs);
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.setOffscreenPageLimit(0);
        if (tabListener != null) {
            tabs.removeOnTabSelectedListener(tabListener);
        }
        tabListener = new TabPagerLink(tabs, viewPager);
        tabs.addOnTabSelectedListener(tabListener);

        // Add listeners to the toolbar
        toolbarHolder = new HeldViewHolder<Toolbar>(mToolbar);
        toolbarHolder.setListener(new Listeners.HeldOrClickedListener<Toolbar>() {
            @Override
            public void onHeldOrClicked(Toolbar view, int position) {
                // Only position 0 triggers the toolbar tap handler.
                if (position == 0) {
                    AppServices.ui().handleToolbarTap(view.getContext());
                }
            }
        });
        mToolbar.setOnTouchListener(new TouchHelper<>(toolbarHolder));

        // Set up the login button, if necessary
        if (!AuthManager.isLoggedIn()) {
            TextView loginButtonLeft = (TextView) localRootView.findViewById(R.id.login_button_left);
            loginButtonLeft.setVisibility(View.VISIBLE);
            loginButtonLeft.setOnClickListener(new LoginButtonListener(AuthReferrer.FEED_ACTIONBAR_BUTTON));
        }

        rootView = localRootView;

        WindowInsetsListener windowInsetsListener = new WindowInsetsListener((ViewGroup)rootView);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, windowInsetsListener);
        rootView.requestLayout();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        BCLog.lifecycle.debug();
        // Widgets are released before super.onDestroyView() runs.
        HomeWidgetManager.releaseAll();
        super.onDestroyView();

        // Detach the root view from its parent so it can be reused on the next inflation
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                // This removes every child of the parent, not only rootView.
                parent.removeAllViews();
            }
        }
        // Must run before unbind(), which clears the bound toolbar field.
        mToolbar.setOnTouchListener(null);
        unbinder.unbind();
        toolbarHolder.release();
        if (rootView != null && pageListener != null) {
            ((ViewPager) rootView.findViewById(R.id.feed_viewpager)).removeOnPageChangeListener(pageListener);
        }
        pageListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        BCLog.lifecycle.debug();
        super.onActivityCreated(savedInstanceState);

        playerApplication = (PlayerApplication) getActivity().getApplication();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);
        activity.invalidateOptionsMenu();

        // start() is guarded so returning to this fragment does not start the feed service twice.
        if (!AppServices.feed().isStarted()) {
            AppServices.feed().start();
        }
    }

    // Registers the listeners and loads the feed
    @Override
    public void onResume() {
        BCLog.lifecycle.debug();
        super.onResume();
        View view = getView();
        if (view != null) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            ViewCompat.requestApplyInsets(view);
            // Must come before the adapterRegistry call below, since feedAdapter may still be null
            // until this builds it.
            setupFeedAdapter();

            AppBarLayout appBar = (AppBarLayout) view.findViewById(R.id.appbar);
            appBar.addOnOffsetChangedListener(this);

            // Both observers are removed in onPause(); update() receives events from both sources.
            AppServices.feed().events.addObserver(this);
            PlayerApplication.applicationLog.addObserver(this);

            updateLoginButton();

            AppServices.buttonEvents().register(this);
            AppServices.adapterRegistry().register(feedAdapter);

            ((BaseActivity)getActivity()).refreshToolbar();

            // Don't send feed view events for logged out fans
            if (AuthManager.isLoggedIn()) {
                Analytics.getInstance().track("feed_full_view");
            }
        }
    }

    // Removes the listeners registered in onResume()
    @Override
    public void onPause() {
        BCLog.lifecycle.debug();
        super.onPause();
        View view = getView();
        if (view != null) {
            AppBarLayout appBar = (AppBarLayout) view.findViewById(R.id.appbar);
            appBar.removeOnOffsetChangedListener(this);

            AppServices.feed().events.deleteObserver(this);
            PlayerApplication.applicationLog.deleteObserver(this);

            AppServices.buttonEvents().unregister(this);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        Collection<StoryGroup> groups = BundleHelper.getStoryGroups(savedInstanceState, "story_group_names");
        if (groups != null) {
            String tokenStr = savedInstanceState.getString("story_token");
            // A missing or empty token becomes null, which selects loadGroups instead of
            // resumeGroups.
            FeedToken token = StringUtil.isEmpty(tokenStr) ? null : FeedToken.parse(tokenStr);
            // Without the adapter, or when isResumed() is false, the values are stored for
            // setupFeedAdapter to apply on the next load.
            if (!isResumed() || feedAdapter == null) {
                // Save these and restore them before the first feed load
                pendingStoryGroups = groups;
                pendingToken = token;

                String resumeGroupStr = savedInstanceState.getString("story_resume_category");
                if (resumeGroupStr != null) {
                    // The resume category is a one-element list. It is used only when a token is
                    // also present.
                    pendingResumeGroups = Arrays.asList(new StoryGroup(savedInstanceState.getString("story_resume_category"), null));
                }
            } else {
                if (token != null) {
                    feedAdapter.resumeGroups(groups, token);
                } else {
                    feedAdapter.loadGroups(groups);
                }
            }
        }
    }

    private void updateLoginButton() {
        if (rootView == null) {
            return;
        }
        TextView loginButtonLeft = (TextView) rootView.findViewById(R.id.login_button_left);
        if (AuthManager.isLoggedIn()) {
            loginButtonLeft.setVisibility(View.GONE);
        } else {
            loginButtonLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load content into the FeedAdapter (in the ViewPager)
     * Retrieves the ViewPager using the containing view.
     */
    private void setupFeedAdapter() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Falls back to the feed service's saved groups when nothing is pending. When this is null
        // and nothing else applies, only the firstLoad branch can load.
        if (pendingStoryGroups == null) {
            pendingStoryGroups = AppServices.feed().getSavedGroups();
        }

        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.feed_viewpager);
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        // The adapter outlives the view. A new pager gets the existing adapter re-attached; a
        // pager that already holds it only gets rebuildTabs().
        if (!(pagerAdapter instanceof FeedAdapter)) {
            if (feedAdapter == null) {
                feedAdapter = new FeedAdapter(getActivity(), getChildFragmentManager(), tabs, viewPager);
            } else {
                feedAdapter.attach(tabs, viewPager);
            }
            viewPager.setAdapter(feedAdapter);
        } else {
            feedAdapter.rebuildTabs();
        }

        // Feed-only mode takes priority. In that branch the pending values are not cleared and
        // stay for a later call.
        if (AppServices.feed().isFeedOnly(true)) {
            feedAdapter.loadGroups(Collections.singleton(StoryGroup.FEED));
        } else if (pendingStoryGroups != null) {
            if (pendingToken != null) {
                // The single resume category, when present, is used instead of the full restored
                // group list.
                Collection<StoryGroup> resumeGroups = (pendingResumeGroups != null) ? pendingResumeGroups : pendingStoryGroups;
                feedAdapter.resumeGroups(resumeGroups, pendingToken);
            } else {
                feedAdapter.loadGroups(pendingStoryGroups);
            }
            // Cleared so restored state is applied only once.
            pendingStoryGroups = null;
            pendingToken = null;
            pendingResumeGroups = null;
        } else if (firstLoad) {
            feedAdapter.loadFeed(false);
        }
        firstLoad = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cast_menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public ToolbarConfig.ToolbarMode getToolbarMode() {
        return ToolbarConfig.ToolbarMode.SHOW;
    }

    @Override
    public void onPageChangeRequested(ButtonEvents event) {
        View view = getView();
        if (view == null) {
            return;
        }
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.feed_viewpager);
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        // The target page is derived from the adapter's getCount() value, and the scroll is animated.
        if (event.shouldHandle("feed_page_change", 1000)) {
            viewPager.setCurrentItem(event.targetPage(pagerAdapter.getCount()), true);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Only an offset of exactly 0 counts as expanded; any partial collapse reports false.
        if (verticalOffset == 0) {
            // The appbar is fully visible
            AppServices.feed().setAppBarExpanded(true);
            appBarExpanded = true;
        } else {
            // The appbar is not fully visible
            AppServices.feed().setAppBarExpanded(false);
            appBarExpanded = false;
        }

        // Fall back to a fixed size if the theme has no action bar size
        int defaultActionBarSize = (int) AppServices.ui().dpToPx(30.0F);
        int actionBarSize = getContext().getTheme()
                .resolveAttribute(R.attr.actionBarSize, actionBarTypedValue, true)
                ? TypedValue.complexToDimensionPixelSize(actionBarTypedValue.data, getResources().getDisplayMetrics())
                : defaultActionBarSize;
        // Offsets are negative as the bar scrolls up. For example, a 56dp action bar at density
        // 2.0 resolves to 112px, so offsets of -112 or lower mark the toolbar collapsed.
        if (Math.abs(verticalOffset) >= actionBarSize) {
            AppServices.feed().setToolbarCollapsed(true);
            if (feedAdapter != null) {
                feedAdapter.setToolbarCollapsed(true);
            }
        } else {
            AppServices.feed().setToolbarCollapsed(false);
            if (feedAdapter != null) {
                feedAdapter.setToolbarCollapsed(false);
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // The app bar is expanded or collapsed to match the event without animation.
        if (o instanceof AppBarEvent) {
            View view = getView();
            if (view != null) {
                AppBarLayout appBar = (AppBarLayout) view.findViewById(R.id.appbar);
                appBar.setExpanded(((AppBarEvent)o).isExpanded(), false);
            }
        }
        // A fan state or data change may change login status, so the button and the menu are both
        // refreshed.
        if (o instanceof FanStateEvent || o instanceof FanDataEvent) {
            updateLoginButton();
            getActivity().invalidateOptionsMenu();
        }

        // Only cast events are passed to the superclass; every other event stops here.
        if (o instanceof CastEvents.CastEvent) {
            super.update(observable, o);
        }
    }

    /**
     * Manually trigger a feed load once the view is ready.
     */
    @Override
    public void onViewReady(RefreshListener refreshListener, View view) {
        feedAdapter.loadFeed(true);
    }

    /**
     * Deep link manager for the feed.
     */
    public static class FeedDeepLinks {

        /**
         * Determine whether the given URI should open the feed.
         * @return True if the given URI should open the feed.
         */
        public static boolean isDeepLink(Uri deepLinkUri) {
            if ("x-bandcamp".equals(deepLinkUri.getScheme())) {
                if ("feed".equals(deepLinkUri.getAuthority()) || ("messages".equals(deepLinkUri.getAuthority()) && StringUtil.isEmpty(deepLinkUri.getQueryParameter("message_token")))) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Open the feed for the given deep link.
         */
        public static void openDeepLink(Context context, Uri deepLinkUri) {
            try {
                // Always opens the root activity on the feed stack.
                Intent intent = new Intent(context, RootActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("RootActivityStackID", R.id.switcher_feed);
                context.startActivity(intent);
            } catch (NumberFormatException e) {
                BCLog.general.error(e, "Invalid show fan deep link:", deepLinkUri.toString());
            }
        }
    }

}
