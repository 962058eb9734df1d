/*
 * Drives the home screen's featured, feed and messages tabs by keeping a list of HomeTabInfo
 * entries in step with the home controller and mirroring it into a ViewPager and a TabLayout.
 * Controller and application events post updateTabs onto the tab layout's queue; it refreshes the
 * entries and calls notifyDataSetChanged, after which TabObserver recreates the TabLayout tabs and
 * the pager asks getItemPosition which fragments survive. Views are held only through weak
 * references, so each step checks for a collected view and otherwise does nothing. Selection
 * requests that arrive before a matching tab exists are parked and replayed after the next
 * rebuild.
 */
package com.mivevex.android.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.event.LoggedInEvent;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.home.event.NewCountsUpdatedEvent;
import com.mivevex.android.home.event.RequestRefreshTabEvent;
import com.mivevex.android.home.event.StoriesUpdatedEvent;
import com.mivevex.android.home.model.HomeTrack;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.viewpager.FixedFragmentStatePagerAdapter;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Connects the home tabs to a {@link ViewPager} and {@link TabLayout}.
 */
final class HomeTabsAdapter extends FixedFragmentStatePagerAdapter
        implements Observer, NowPlayingNavigationStrategy {
    /** Current active tabs. */
    private ArrayList<HomeTabInfo> mTabs = new ArrayList<>();
    /**
     * Application context, used to instantiate tab fragments and to resolve indicator colours
     * without holding an activity.
     */
    private final PlayerApplication mApp;
    /** See selectTab(). After the tabs are updated, select this tab category. */
    private Collection<StoryGroup> mPostUpdateSelectCategory;
    /** See selectStory(). After the tabs are updated, scroll to this story. */
    private FeedToken mPostUpdateSelectToken;
    /** See selectStory(). Scroll to this story after the corresponding tab is shown. */
    private FeedToken mTargetStoryToken;
    /** The {@link TabLayout} to which this adapter contains the contents. */
    private WeakReference<TabLayout> mTabLayout;
    /** The {@link ViewPager} to which this adapter contains the contents. */
    private WeakReference<ViewPager> mPager;
    /** The item most recently set as the pager's primary item. */
    private Object mPrimaryItem;
    /** Whether the selected tab indicator is highlighted when the tab has new stories. */
    private boolean mIsHighlightingWithNewActivity;

    /**
     * Creates the stateful adapter.
     * @param context used to obtain the application.
     * @param fragmentManager for the superclass.
     * @param tabLayout which will be updated with this adapter.
     * @param viewPager which will be updated with this adapter.
     */
    public HomeTabsAdapter(final Context context, FragmentManager fragmentManager,
            TabLayout tabLayout, final ViewPager viewPager) {
        super(fragmentManager);
        mApp = (PlayerApplication) context.getApplicationContext();
        mTabLayout = new WeakReference<>(tabLayout);
        mPager = new WeakReference<>(viewPager);
        // With feed data already present, tabs are built on the next pass of the tab layout's
        // queue and observation starts at once; otherwise the story groups are fetched first.
        if (Controllers.home().hasFeedData()) {
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    updateTabs();
                }
            });
            Controllers.home().observable.addObserver(HomeTabsAdapter.this);
        } else {
            // Observation only begins once the fetch has succeeded, so no StoriesUpdatedEvent can
            // rebuild tabs before this first build.
            Controllers.home().updateStoryGroups(null).addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                @Override
                public void onSuccessOnMainThread(Void nothing) {
                    final TabLayout tabLayout = mTabLayout.get();
                    // The fetch may complete after the screen is gone; a collected or detached
                    // layout means no tabs are built and the adapter never observes the
                    // controller.
                    if (tabLayout != null && ViewCompat.isAttachedToWindow(tabLayout)) {
                        updateTabs();
                        Controllers.home().observable.addObserver(HomeTabsAdapter.this);
                    }
                }
            });
        }
        // Application-wide events are how update receives LoggedInEvent and LoggedOutEvent.
        PlayerApplication.observable.addObserver(this);
        viewPager.addOnPageChangeListener(new OnViewPagerPageChangeListener(this));
        // Every notifyDataSetChanged, including the one at the end of updateTabs, reaches this
        // observer, which recreates the TabLayout tabs.
        registerDataSetObserver(new TabObserver(mTabLayout, mPager, this));
    }

    /**
     * Rebinds the adapter to a new pair of views. TabObservers registered earlier hold weak
     * references to their own views and do nothing once those views are collected.
     */
    void updateWidgets(TabLayout tabLayout, final ViewPager viewPager) {
        mTabLayout = new WeakReference<>(tabLayout);
        mPager = new WeakReference<>(viewPager);
        viewPager.addOnPageChangeListener(new OnViewPagerPageChangeListener(this));
        registerDataSetObserver(new TabObserver(mTabLayout, mPager, this));
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                updateTabs();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Index errors from the superclass are ignored.
        try {
            super.destroyItem(container, position, object);
        } catch (IndexOutOfBoundsException exception) {
        }
    }

    @Override
    public int getCount() {
        // Zero until the first updateTabs completes, three afterwards, because updateTabs always
        // builds exactly three entries.
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        HomeTabInfo info = mTabs.get(position);
        // A new fragment is created from the tab's fragment class and its cached argument bundle,
        // which carries the tab's groups under "groups".
        return Fragment.instantiate(mApp, info.getFragmentClass().getName(), info.getArgs());
    }

    Collection<StoryGroup> getCategory(int position) {
        // Out-of-range positions yield an empty set instead of throwing, so callers such as
        // onPageSelected get a harmless category.
        return (position >= 0 && position < mTabs.size()) ? mTabs.get(position).getCategory() : Collections.<StoryGroup>emptySet();
    }

    /**
     * Finds the tab whose category matches the given one.
     * @param category the {@link StoryGroup} collection identifying a tab.
     * @return the position in the adapter for the corresponding tab, or -1 if none matches.
     */
    private int getItemPosition(Collection<StoryGroup> category) {
        // Linear search in tab order; the first tab whose groups are content-equal wins.
        int len = mTabs.size();
        for (int i = 0; i < len; i++) {
            HomeTabInfo tab = mTabs.get(i);
            if (StoryGroup.contentsEqual(tab.getCategory(), category)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemPosition(Object object) {
        // The pager calls this after notifyDataSetChanged for each live fragment. The groups are
        // read back from the "groups" array that HomeTabInfo stored in the fragment's arguments.
        Fragment fragment = (Fragment) object;
        Parcelable[] wrappers = fragment.getArguments().getParcelableArray("groups");
        if (wrappers != null) {
            StoryGroup[] groups = new StoryGroup[wrappers.length];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = (StoryGroup) wrappers[i];
            }
            for (int i = 0, len = getCount(); i < len; i++) {
                HomeTabInfo tabInfo = getTabInfo(i);
                // A fragment keeps its page when some current tab has equal groups, even if that
                // tab now sits at a different index.
                if (StoryGroup.contentsEqual(tabInfo.getCategory(), Arrays.asList(groups))) {
                    BCLog.defaultLog.d("tab", i, "=", StoryGroup.toString(tabInfo.getCategory()));
                    return i;
                }
            }
            BCLog.defaultLog.d("tab ?", StoryGroup.toString(Arrays.asList(groups)));
            // POSITION_NONE makes the pager destroy the fragment, and a fragment without a
            // "groups" array is treated the same way.
            return POSITION_NONE;
        } else {
            return POSITION_NONE;
        }
    }

    private HomeTabInfo getTabInfo(int position) {
        return mTabs.get(position);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof StoriesUpdatedEvent) {
            // Each event's work is posted to the tab layout's queue, so if the layout has been
            // collected the event is dropped.
            post(new Runnable() {
                @Override
                public void run() {
                    updateTabs();
                    updateTabIndicator();
                }
            });
        }
        if (arg instanceof NewCountsUpdatedEvent) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateTabs();
                    updateTabIndicator();
                }
            });
        }
        if (arg instanceof LoggedOutEvent || arg instanceof LoggedInEvent) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateTabs();
                    updateTabIndicator();
                    // After a login or logout the pager is also sent back to the first page, the
                    // featured tab.
                    final ViewPager pager = mPager.get();
                    if (pager != null) {
                        pager.post(new Runnable() {
                            @Override
                            public void run() {
                                pager.setCurrentItem(0);
                            }
                        });
                    }
                }
            });
        }
    }

    void setIsHighlightingWithNewActivity(boolean value) {
        // The indicator is only recoloured when the flag actually changes.
        if (mIsHighlightingWithNewActivity != value) {
            mIsHighlightingWithNewActivity = value;
            updateTabIndicator();
        }
    }

    private void updateTabIndicator() {
        TabLayout layout = mTabLayout.get();
        if (layout != null) {
            // A position of -1 means no tab is selected and the colour is left unchanged;
            // otherwise the layout's tab positions are assumed to match mTabs.
            int pos = layout.getSelectedTabPosition();
            if (pos >= 0) {
                HomeTabInfo tabInfo = mTabs.get(pos);
                Pair<Integer, Integer> newCounts = Controllers.home().getNewCounts(tabInfo.getCategory());
                // Orange only when highlighting is enabled and the first new count is positive;
                // for example first = 3 with highlighting on gives orange, while first = 0 or
                // highlighting off gives black.
                if (newCounts.first > 0 && mIsHighlightingWithNewActivity) {
                    layout.setSelectedTabIndicatorColor(ContextCompat.getColor(mApp, R.color.shared_highlight_orange));
                } else {
                    layout.setSelectedTabIndicatorColor(ContextCompat.getColor(mApp, R.color.shared_black));
                }
            }
        }
    }

    /**
     * Rebuilds the tabs from the home controller's story groups and notifies the adapter
     * when this is done.
     */
    void updateTabs() {
        ArrayList<HomeTabInfo> tabs = new ArrayList<>();
        // A fresh single group is created for each tab, and the matching head group below only
        // supplies its token. If several heads match one type, the last one's token is the one
        // kept.
        List<StoryGroup> featuredGroups = Collections.singletonList(new StoryGroup(StoryGroup.FEATURED));
        List<StoryGroup> fanActivityGroups = Collections.singletonList(new StoryGroup(StoryGroup.FEED));
        List<StoryGroup> messagesGroups = Collections.singletonList(new StoryGroup(StoryGroup.MESSAGES));
        Collection<StoryGroup> groups = Controllers.home().getStoryGroupHeads();
        for (StoryGroup group : groups) {
            if (HomeTabInfo.isMemberOfType(group, HomeTabInfo.FEATURED_TYPES)) {
                featuredGroups.get(0).setToken(group.getToken());
            } else if (HomeTabInfo.isMemberOfType(group, HomeTabInfo.FEED_TYPES)) {
                fanActivityGroups.get(0).setToken(group.getToken());
            } else if (HomeTabInfo.isMemberOfType(group, HomeTabInfo.MESSAGES_TYPES)) {
                messagesGroups.get(0).setToken(group.getToken());
            }
        }
        // Tab order is fixed as featured, feed, messages; the first two use FeedFragment and
        // messages uses MessageInboxFragment.
        tabs.add(new HomeTabInfo(featuredGroups, Controllers.home().getNewStoryCount(featuredGroups), FeedFragment.class));
        tabs.add(new HomeTabInfo(fanActivityGroups, Controllers.home().getNewStoryCount(fanActivityGroups), FeedFragment.class));
        tabs.add(new HomeTabInfo(messagesGroups, Controllers.home().getNewStoryCount(messagesGroups), MessageInboxFragment.class));
        TabLayout layout = mTabLayout.get();
        if (layout != null) {
            int selectedPosition = layout.getSelectedTabPosition();
            if (selectedPosition >= 0 && selectedPosition < tabs.size()) {
                // The new entry at the selected position is flagged so that reselecting its tab
                // during the TabObserver rebuild does not make its onTabSelected request a
                // refresh.
                HomeTabInfo.setIgnoreNextSelectEvent(tabs.get(selectedPosition));
            }
            if (mTabs != null) {
                // Each HomeTabInfo listens to every tab event and filters by comparing the tab's
                // tag category with its own, so the old set of listeners is removed before the new
                // set is added.
                for (HomeTabInfo info : mTabs) {
                    layout.removeOnTabSelectedListener(info);
                }
            }
            for (HomeTabInfo info : tabs) {
                layout.addOnTabSelectedListener(info);
            }
        }
        // Since three entries are always built, only the first call (mTabs empty) replaces the
        // list. Later calls keep the old entries and copy the new count onto each old entry that
        // equals a new one, meaning the same fragment class and content-equal groups.
        if (mTabs != null && mTabs.size() == tabs.size()) {
            for (HomeTabInfo newInfo : tabs) {
                for (int i = 0, len = mTabs.size(); i < len; i++) {
                    HomeTabInfo oldInfo = mTabs.get(i);
                    if (newInfo.equals(oldInfo)) {
                        oldInfo.setNewCount(newInfo.getNewCount());
                        break;
                    }
                }
            }
        } else {
            mTabs = tabs;
        }
        // This triggers TabObserver to recreate the tabs from mTabs, so the counts copied above
        // show in the badges.
        notifyDataSetChanged();
        post(new Runnable() {
            @Override
            public void run() {
                adjustTabMode();
                // A pending story selection takes priority over a pending tab selection; either
                // one is retried now that the tabs exist.
                if (mPostUpdateSelectCategory != null && mPostUpdateSelectToken != null) {
                    selectStory(mPostUpdateSelectCategory, mPostUpdateSelectToken);
                } else if (mPostUpdateSelectCategory != null) {
                    selectTab(mPostUpdateSelectCategory);
                }
            }
        });
    }

    /**
     * Runs the task on the tab layout's queue; if the layout has been collected the task is
     * discarded without running.
     */
    private void post(Runnable runnable) {
        View view = mTabLayout.get();
        if (view != null) {
            view.post(runnable);
        }
    }

    private void adjustTabMode() {
        TabLayout tabs = mTabLayout.get();
        View parentView = mPager.get();
        if (tabs != null && parentView != null) {
            tabs.setTabMode(TabLayout.MODE_FIXED);
            tabs.setTabGravity(TabLayout.GRAVITY_FILL);
            // Snaps the indicator to the selected tab with no scroll offset, updating the selected
            // state as well.
            tabs.setScrollPosition(tabs.getSelectedTabPosition(), 0, true);
        }
    }

    /**
     * Tabs are scanned in order; for example counts 0, 4, 2 select page 1 with a smooth scroll and
     * request a refresh of that tab.
     */
    void selectFirstTabWithNew(boolean andScrollIfNoneHaveNew) {
        final ViewPager pager = mPager.get();
        if (pager == null || mTabs == null || mTabs.isEmpty()) {
            return;
        }
        for (int i = 0, len = mTabs.size(); i < len; i++) {
            HomeTabInfo tab = mTabs.get(i);
            int count = tab.getNewCount();
            if (count > 0) {
                pager.setCurrentItem(i, true);
                Controllers.home().observable.notifyObservers(new RequestRefreshTabEvent(tab));
                return;
            }
        }
        // When no tab has new stories, the current page stays and a refresh is requested for it
        // only if the caller asked for one.
        if (andScrollIfNoneHaveNew) {
            HomeTabInfo currentTab = mTabs.get(pager.getCurrentItem());
            Controllers.home().observable.notifyObservers(new RequestRefreshTabEvent(currentTab));
        }
    }

    void selectTab(Collection<StoryGroup> category) {
        final ViewPager pager = mPager.get();
        if (pager != null) {
            final int index = getItemPosition(category);
            // No matching tab yet, for instance before the first updateTabs, so the category is
            // parked for updateTabs to retry.
            if (index == -1) {
                mPostUpdateSelectCategory = category;
            } else {
                final HomeTabInfo tab = mTabs.get(index);
                int count = tab.getNewCount();
                mPostUpdateSelectCategory = null;
                mPostUpdateSelectToken = null;
                // The pager jumps without animation, and a refresh is requested only when the tab
                // has new stories.
                pager.setCurrentItem(index, false);
                if (count > 0) {
                    Controllers.home().observable.notifyObservers(new RequestRefreshTabEvent(tab));
                }
            }
        }
    }

    /**
     * Works like selectTab, but the token is also kept so that setPrimaryItem can scroll to the
     * story once the page is shown.
     */
    void selectStory(Collection<StoryGroup> category, FeedToken token) {
        final ViewPager pager = mPager.get();
        if (pager != null) {
            final int index = getItemPosition(category);
            if (index == -1) {
                mPostUpdateSelectCategory = category;
                mPostUpdateSelectToken = token;
            } else {
                mPostUpdateSelectCategory = null;
                mPostUpdateSelectToken = null;
                mTargetStoryToken = token;
                pager.setCurrentItem(index, false);
            }
        }
    }

    /**
     * The pager calls this each time it settles on a page, so the target token is consumed by the
     * first call after selectStory, whether or not that page is a FeedFragment.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mPrimaryItem = object;
        if (mTargetStoryToken != null) {
            if (mPrimaryItem instanceof FeedFragment) {
                ((FeedFragment) mPrimaryItem).scrollToStory(mTargetStoryToken);
            }
            mTargetStoryToken = null;
        } else {
            // The now-playing check runs only on calls that are not consuming a target story
            // token.
            Controllers.nowPlaying().checkStrategy();
        }
        if (mPrimaryItem instanceof FeedFragment) {
            ((FeedFragment) mPrimaryItem).onBecamePrimaryItem();
        }
    }

    @Override
    public int getNowPlayingNavigationStrategy(Track track) {
        // Returns 0 for a HomeTrack and 1 for any other track.
        return track instanceof HomeTrack ? 0 : 1;
    }


    /**
     * Holds the adapter weakly so that the pager's listener list does not keep the adapter
     * reachable.
     */
    private static class OnViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {
        private final WeakReference<HomeTabsAdapter> mAdapter;

        public OnViewPagerPageChangeListener(HomeTabsAdapter adapter) {
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            HomeTabsAdapter adapter = mAdapter.get();
            if (adapter != null) {
                // The controller learns the new page's category, which is an empty set if the
                // position is out of range.
                Controllers.home().setCurrentTabCategory(adapter.getCategory(position));
                adapter.updateTabIndicator();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The indicator colour is rechecked on every scroll state change as well as on page
            // selection.
            HomeTabsAdapter adapter = mAdapter.get();
            if (adapter != null) {
                adapter.updateTabIndicator();
            }
        }
    }

    /**
     * Keeps the TabLayout's tabs in step with the adapter's entries whenever the data set changes
     * or is invalidated.
     */
    private static class TabObserver extends DataSetObserver {
        private final WeakReference<TabLayout> mTabLayout;
        private final WeakReference<ViewPager> mPager;

        private final WeakReference<HomeTabsAdapter> mAdapter;

        TabObserver(WeakReference<TabLayout> tabLayout,
                WeakReference<ViewPager> pager, HomeTabsAdapter adapter) {
            mTabLayout = tabLayout;
            mPager = pager;
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onInvalidated() {
            update();
        }

        private void update() {
            TabLayout layout = mTabLayout.get();
            HomeTabsAdapter adapter = mAdapter.get();
            ViewPager pager = mPager.get();
            if (layout != null && adapter != null && pager != null) {
                // Every tab is rebuilt, so badge counts and tags always come from the current
                // mTabs; tabs are added without being selected.
                layout.removeAllTabs();
                int adapterCount = adapter.getCount();
                for (int i = 0; i < adapterCount; i++) {
                    HomeTabInfo tabInfo = adapter.getTabInfo(i);
                    layout.addTab(tabInfo.getTab(layout), false);
                }

                if (adapterCount > 0) {
                    int curItem = pager.getCurrentItem();
                    // The layout's selection is moved to follow the pager; for example, with the
                    // pager on page 2 and the layout showing another tab, tab 2 is selected, which
                    // fires the HomeTabInfo listeners that updateTabs flagged to skip this one
                    // event.
                    if (curItem != layout.getSelectedTabPosition() && curItem < layout.getTabCount()) {
                        TabLayout.Tab selectedTab = layout.getTabAt(curItem);
                        if (selectedTab != null && !selectedTab.isSelected()) {
                            selectedTab.select();
                        }
                    }
                }
            }
        }
    }

}
