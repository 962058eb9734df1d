package app.feed;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.Controllers;
import app.model.FlagHolder;
import app.model.LabelHolder;
import platform.NetworkMonitor;
import androidx.fragment.app.FragmentStatePagerAdapter;
import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;
import story.CountsChangedEvent;
import story.StoryGroupCollection;
import story.StoryLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Pager adapter for the home story tabs. The layout and pager are held weakly, so every use first
 * checks that the reference is still set.
 */
public final class StoryPagerAdapter extends FragmentStatePagerAdapter implements Observer
{
    public final TellaTo app;
    public WeakReference<TabLayout> tabLayoutRef;
    public WeakReference<ViewPager> viewPagerRef;

    public ArrayList<StoryTab> tabs = new ArrayList<>();

    /**
     * pendingGroups and selectedToken remember a selection requested before a matching tab exists.
     * pendingToken waits for a HomeFeedFragment to become current.
     */
    public Collection<StoryGroup> pendingGroups;
    public FeedToken pendingToken;
    public FeedToken selectedToken;
    public Object currentFragment;

    public boolean highlightNew;
    /**
     * Starts as the online state; later also true while the player queue flag is set. Passed on to
     * each HomeFeedFragment.
     */
    public boolean playing;

    public StoryPagerAdapter(Context context, FragmentManager fm, TabLayout tabLayout, ViewPager viewPager)
    {
        super(fm);
        app = (TellaTo)context.getApplicationContext();
        tabLayoutRef = new WeakReference<>(tabLayout);
        viewPagerRef = new WeakReference<>(viewPager);

        // Tabs are first built from a posted runnable, not inside the constructor.
        tabLayout.post(new Runnable() {
            @Override
            public void run()
            {
                rebuildTabs();
            }
        });

        Controllers.getHomeFeedController().eventBus.addObserver(this);

        TellaTo.appEvents.addObserver(this);
        playing = Platform.getNetwork().isConnected();
        Platform.getNetwork().addObserver(this);

        if (!Controllers.getHomeFeedController().hasFeed()) {
            // A null group refreshes all groups. When it completes, tabs are rebuilt only if the
            // layout is still referenced and the check passes.
            Controllers.getHomeFeedController().loadGroup(null).addCompletionListener(new Promise.CompletionListener() {
                @Override
                public void onComplete()
                {
                    TabLayout layout = tabLayoutRef.get();
                    if (layout != null) {
                        if (ViewCompat.isAttachedToWindow(layout)) {
                            tabLayout.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    rebuildTabs();
                                }
                            });
                        }
                    }
                }
            });
        }


        viewPager.addOnPageChangeListener(new PageChangeListener(this));
        registerDataSetObserver(new TabsObserver(tabLayoutRef, viewPagerRef, this));
    }

    /**
     * Holds the adapter weakly so the pager's listener doesn't keep it reachable.
     */
    public static class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        public final WeakReference<StoryPagerAdapter> adapterRef;
        public PageChangeListener(StoryPagerAdapter adapter)
        {
            adapterRef = new WeakReference<>(adapter);
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        public void onPageScrollStateChanged(int state)
        {
            StoryPagerAdapter pagerAdapter = adapterRef.get();
            if (pagerAdapter != null) {
                pagerAdapter.refreshIndicator();
            }
        }
        public void onPageSelected(int position)
        {
            StoryPagerAdapter pagerAdapter = adapterRef.get();
            if (pagerAdapter != null) {
                // An out-of-range position sends an empty set to the controller.
                Controllers.getHomeFeedController().setVisibleGroups(pagerAdapter.getGroupsAt(position));
                pagerAdapter.refreshIndicator();
            }
        }
    };

    public static class TabsObserver extends DataSetObserver
    {
        public final WeakReference<TabLayout> tabLayoutRef;
        public final WeakReference<ViewPager> viewPagerRef;
        public final WeakReference<StoryPagerAdapter> adapterRef;

        public TabsObserver(WeakReference<TabLayout> tabLayoutRef, WeakReference<ViewPager> viewPagerRef, StoryPagerAdapter adapter)
        {
            this.tabLayoutRef = tabLayoutRef;
            this.viewPagerRef = viewPagerRef;
            this.adapterRef = new WeakReference<>(adapter);
        }

        /**
         * Both callbacks post syncTabs to the main looper, so tab views are rebuilt after the
         * current change returns.
         */
        public void onChanged()
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run()
                {
                    syncTabs();
                }
            });
        }

        public void onInvalidated()
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run()
                {
                    syncTabs();
                }
            });
        }

        /**
         * Recreates every layout tab from the adapter's StoryTabs; does nothing once any of the
         * three references is cleared.
         */
        public final void syncTabs()
        {
            TabLayout tabLayout = tabLayoutRef.get();
            StoryPagerAdapter pagerAdapter = adapterRef.get();
            ViewPager viewPager = viewPagerRef.get();
            if ((tabLayout != null) && (pagerAdapter != null) && (viewPager != null)) {
                tabLayout.removeAllTabs();
                int tabCount = pagerAdapter.getCount();
                for (int i = 0; i < tabCount; ++i) {
                    TabLayout.Tab tabView = pagerAdapter.getTab(i).buildTabView(tabLayout);
                    tabLayout.addTab(tabView, false);
                }

                if (tabCount > 0) {
                    int selectedIndex = viewPager.getCurrentItem();
                    // Acts only when the pager's item differs from the layout's selection and that
                    // index exists in the layout.
                    if ((selectedIndex != tabLayout.getSelectedTabPosition()) && (selectedIndex < tabLayout.getTabCount())) {
                        TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
                        if ((tab != null) && !tab.isSelected()) {
                            tab.select();
                        }
                    }
                }
            }
        }
    };


    public Collection<StoryGroup> getGroupsAt(int index)
    {
        // An out-of-range index yields an empty immutable set, never null.
        Collection<StoryGroup> result = Collections.emptySet();
        if ((index >= 0) && (index < tabs.size())) {
            StoryTab tab = tabs.get(index);
            result = tab.getGroups();
        }
        return result;
    }

    /**
     * Matches by group contents, not identity; -1 when no tab matches.
     */
    public final int indexOfGroups(Collection<StoryGroup> querying)
    {
        int count = tabs.size();
        for (int i = 0; i < count; ++i) {
            StoryTab tab = tabs.get(i);
            if (StoryGroup.contentsEqual(tab.getGroups(), querying)) {
                return i;
            }
        }
        return -1;
    }

    public final StoryTab getTab(int index)
    {
        return tabs.get(index);
    }

    public final void postToLayout(Runnable runnable)
    {
        View view = tabLayoutRef.get();
        if (view != null) {
            view.post(runnable);
        }
    }

    /**
     * Moves to the first tab with unseen stories and asks it to load. If none has any and
     * showCurrentOnEmpty is set, asks the current tab to load without moving.
     */
    public void selectUnread(boolean showCurrentOnEmpty)
    {
        ViewPager viewPager = viewPagerRef.get();
        if (viewPager == null) {
            return;
        }

        if ((tabs != null) && (!tabs.isEmpty())) {
            int tabCount = tabs.size();
            for (int i = 0; i < tabCount; ++i) {
                StoryTab tab = tabs.get(i);
                if (tab.getNewCount() > 0) {
                    viewPager.setCurrentItem(i, true);
                    Controllers.getHomeFeedController().eventBus.notifyObservers(new StoryLoader(tab));
                    return;
                }
            }

            if (showCurrentOnEmpty) {
                // No tab has new stories: notify for the current tab.
                int selectedIndex = viewPager.getCurrentItem();
                StoryTab tab = tabs.get(selectedIndex);
                Controllers.getHomeFeedController().eventBus.notifyObservers(new StoryLoader(tab));
            }
        }
    }

    public void selectGroupsWithToken(Collection<StoryGroup> groups, FeedToken token)
    {
        // Select the tab with matching groups, or remember them until the tab exists.
        ViewPager viewPager = viewPagerRef.get();
        if (viewPager == null) {
            return;
        }

        int index = indexOfGroups(groups);
        // No tab holds these groups yet: the request is kept and replayed by the runnable that
        // rebuildTabs posts.
        if (index == -1) {
            pendingGroups = groups;
            selectedToken = token;
        } else {
            pendingGroups = null;
            selectedToken = null;
            // Consumed in setPrimaryItem() once a HomeFeedFragment is passed there, then cleared.
            pendingToken = token;
            viewPager.setCurrentItem(index, false);
        }
    }

    public void selectGroups(Collection<StoryGroup> groups)
    {
        // Select the tab with matching groups, or remember them until the tab exists.
        ViewPager viewPager = viewPagerRef.get();
        if (viewPager == null) {
            return;
        }

        int index = indexOfGroups(groups);
        if (index == -1) {
            pendingGroups = groups;
        } else {
            StoryTab tab = tabs.get(index);
            int newCount = tab.getNewCount();
            pendingGroups = null;
            selectedToken = null;
            viewPager.setCurrentItem(index, false);
            // The load request is made only if the tab had unseen stories.
            if (newCount > 0) {
                Controllers.getHomeFeedController().eventBus.notifyObservers(new StoryLoader(tab));
            }
        }
    }

    public void setHighlightNew(boolean hasNewStories)
    {
        if (highlightNew != hasNewStories) {
            highlightNew = hasNewStories;
            refreshIndicator();
        }
    }

    /**
     * Orange only when the selected tab has unread stories and highlightNew is on; black
     * otherwise. With no selection (-1) the color is left as it is.
     */
    public final void refreshIndicator()
    {
        TabLayout tabLayout = tabLayoutRef.get();
        if (tabLayout != null) {
            int index = tabLayout.getSelectedTabPosition();
            if (index >= 0) {
                // Relies on layout positions following the order of tabs, which syncTabs keeps.
                StoryTab tab = tabs.get(index);
                boolean notify = (Controllers.getHomeFeedController().getNewItemAndCommentCounts(tab.getGroups()).first.intValue() > 0) && highlightNew;
                if (notify) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(app, R.color.shared_highlight_orange));
                } else {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(app, R.color.shared_black));
                }
            }
        }
    }

    /**
     * Always builds exactly three tabs, featured, feed and messages, in that order. Menu groups
     * only supply tokens; a group matching no name is ignored.
     */
    public void rebuildTabs()
    {
        ArrayList<StoryTab> newTabs = new ArrayList<>();

        StoryGroup featuredTemplate = new StoryGroup(StoryGroup.FEATURED);
        final List<StoryGroup> featuredList = Collections.singletonList(featuredTemplate);
        StoryGroup homeTemplate = new StoryGroup(StoryGroup.FEED);
        final List<StoryGroup> homeList = Collections.singletonList(homeTemplate);
        StoryGroup messagesTemplate = new StoryGroup(StoryGroup.MESSAGES);
        final List<StoryGroup> messagesList = Collections.singletonList(messagesTemplate);

        for (StoryGroup group : Controllers.getHomeFeedController().getHeadGroups()) {
            if (StoryTab.matchesAny(group, StoryTab.FEATURED_NAMES)) {
                // The list is immutable but its element isn't. If several menu groups match the
                // same name, the last token wins.
                featuredList.get(0).setToken(group.getToken());
            } else if (StoryTab.matchesAny(group, StoryTab.FEED_NAMES)) {
                homeList.get(0).setToken(group.getToken());
            } else if (StoryTab.matchesAny(group, StoryTab.MESSAGES_NAMES)) {
                messagesList.get(0).setToken(group.getToken());
            }
        }

        newTabs.add(new StoryTab(featuredList, Controllers.getHomeFeedController().countNewItems(featuredList), HomeFeedFragment.class));
        newTabs.add(new StoryTab(homeList, Controllers.getHomeFeedController().countNewItems(homeList), HomeFeedFragment.class));
        newTabs.add(new StoryTab(messagesList, Controllers.getHomeFeedController().countNewItems(messagesList), MessagesStoryFragment.class));

        TabLayout tabLayout = tabLayoutRef.get();
        if (tabLayout != null) {
            int selectedIndex = tabLayout.getSelectedTabPosition();
            if ((selectedIndex >= 0) && (selectedIndex < newTabs.size())) {
                // Skip the next selection callback for the currently selected tab.
                StoryTab tab = newTabs.get(selectedIndex);
                tab.setSuppressNextSelect(true);
            }
            if (tabs != null) {
                for (StoryTab oldTab : tabs) {
                    tabLayout.removeOnTabSelectedListener(oldTab);
                }
            }
            for (StoryTab newTab : newTabs) {
                tabLayout.addOnTabSelectedListener(newTab);
            }
        }

        // When the tab count is unchanged, the existing StoryTab objects are kept and only
        // newCount is copied, matched by equals, so tags and loader events that point at them stay
        // current.
        if ((tabs == null) || (tabs.size() != newTabs.size())) {
            tabs = newTabs;
        } else {
            // copy updated newCount to existing tabs.
            for (StoryTab newTab : newTabs) {
                for (StoryTab oldTab : tabs) {
                    if (newTab.equals(oldTab)) {
                        oldTab.setNewCount(newTab.getNewCount());
                        break;
                    }
                }
            }
        }

        // Triggers TabsObserver, which rebuilds the layout tabs on the main looper.
        notifyDataSetChanged();

        this.postToLayout(new Runnable() {
            @Override
            public void run()
            {
                configureTabMode();
                // A remembered selection is replayed after the rebuild; one with a token takes the
                // token path.
                if ((pendingGroups != null) && (selectedToken != null)) {
                    selectGroupsWithToken(pendingGroups, selectedToken);
                }
                else if (pendingGroups != null) {
                    selectGroups(pendingGroups);
                }
            }
        });
    }

    public final void configureTabMode()
    {
        TabLayout tabLayout = tabLayoutRef.get();
        ViewPager viewPager = viewPagerRef.get();
        if ((tabLayout != null) && (viewPager != null)) {
            // Fixed mode with fill gravity gives all tabs an equal share of the width.
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            int selectedTab = tabLayout.getSelectedTabPosition();
            // Redraw with the current tab highlighted.
            tabLayout.setScrollPosition(selectedTab, 0.0f, true);
        }
    }

    /**
     * Points the weak references at new views, registers fresh listeners on them and rebuilds tabs
     * on the next layout pass.
     */
    public void attach(TabLayout tabLayout, ViewPager viewPager)
    {
        this.tabLayoutRef = new WeakReference<>(tabLayout);
        this.viewPagerRef = new WeakReference<>(viewPager);

        viewPager.addOnPageChangeListener(new PageChangeListener(this));
        registerDataSetObserver(new TabsObserver(tabLayoutRef, viewPagerRef, this));

        tabLayout.post(new Runnable() {
            @Override
            public void run()
            {
                rebuildTabs();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        try {
            super.destroyItem(container, position, object);
        } catch (IndexOutOfBoundsException exc) {
            // Ignore index errors from the superclass.
         }
    }

    @Override
    public int getCount()
    {
        return tabs.size();
    }


    @Override
    public int getItemPosition(Object object)
    {
        // Find the backing tab for the given fragment and return its index.

        Fragment fragment = (Fragment)object;
        // The "groups" key is written by the StoryTab constructor. A fragment without it gets
        // POSITION_NONE, which makes the pager drop it.
        Bundle bundle = fragment.getArguments();
        Parcelable[] groups = bundle.getParcelableArray("groups");
        if (groups == null) {
            return PagerAdapter.POSITION_NONE;
        }

        StoryGroup objectGroups[] = new StoryGroup[groups.length];
        for (int i = 0; i < objectGroups.length; ++i) {
            objectGroups[i] = (StoryGroup)groups[i];
        }

        // Because matching is by contents, a fragment keeps its page while any tab with the same
        // groups exists, at whatever index.
        for (int i = 0; i < getCount(); ++i) {
            StoryTab tab = getTab(i);
            if (StoryGroup.contentsEqual(tab.getGroups(), Arrays.asList(objectGroups))) {
                return i;
            }
        }

        BCLog.BANDCAMP_LOG.debug("tab ?", StoryGroup.toString(Arrays.asList(objectGroups)));
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);

        currentFragment = object;
        if (object instanceof HomeFeedFragment) {
            HomeFeedFragment fragment = (HomeFeedFragment)object;
            if (pendingToken != null) {
                fragment.scrollToToken(pendingToken);
                pendingToken = null;
            }
            // Runs on every call here, so the current fragment always follows playing.
            fragment.setAdapterEnabled(playing);
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        StoryTab tab = tabs.get(position);
        // A new fragment each call, built from the tab's args bundle.
        return Fragment.instantiate(app, tab.getFragmentClass().getName(), tab.getArgs());
    }


    // Observer

    @Override
    public void update(Observable observable, Object event)
    {
        // Rebuilds run on the layout's queue; if the layout is gone, the event is dropped.
        if (event instanceof StoryGroupCollection) {
            postToLayout(new Runnable() {
                @Override
                public void run()
                {
                    rebuildTabs();
                    refreshIndicator();
                }
            });
        }

        if (event instanceof CountsChangedEvent) {
            postToLayout(new Runnable() {
                @Override
                public void run()
                {
                    rebuildTabs();
                    refreshIndicator();
                }
            });
        }

        if ((event instanceof FlagHolder) || (event instanceof LabelHolder)) {
            postToLayout(new Runnable() {
                @Override
                public void run()
                {
                    rebuildTabs();
                    refreshIndicator();
                    final ViewPager pager = viewPagerRef.get();
                    if (pager != null) {
                        // Posted again so the jump to the first page runs after the rebuild's own
                        // posted work.
                        pager.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                pager.setCurrentItem(0);
                            }
                        });
                    }
                }
            });
        }

        if (event instanceof NetworkMonitor.PlatformEvent) {
            // playing is recomputed on the main looper. The queue flag keeps fragments enabled
            // while offline.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    playing = PlayerController.getInstance().hasQueueFlag() || Platform.getNetwork().isConnected();
                    notifyDataSetChanged();
                }
            });
        }
    }

}
