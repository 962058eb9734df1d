/*
 * Keeps a TabHost and a ViewPager in step, with one fragment page per visible tab, and lets tabs
 * be hidden or shown again without being removed. addTab records a TabInfo and marks the tab
 * shown, while hideTab and showTab flip that mark in mTabVisibility and mTabPositions. The page
 * count and the mapping between page positions and tab indices come from those two maps. Selecting
 * a page moves the TabHost to the matching tab, and selecting a tab moves the pager to the
 * matching page. Registered listeners hear of each change and each new fragment, and live
 * fragments are tracked by page position.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mivevex.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TabbedPagerAdapter extends FragmentStatePagerAdapter
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    private final LayoutInflater mInflater;

    /**
     * Describes one tab: the tag that links it to its TabSpec, the fragment class its page
     * instantiates, and the arguments passed to that fragment.
     */
    public static final class TabInfo {
        private final String mTag;
        private final Class<?> mClass;
        private final Bundle mArgs;

        public TabInfo(String tag, Class<?> clss, Bundle args) {
            mTag = tag;
            mClass = clss;
            mArgs = args;
        }
    }

    /**
     * Gives every tab an empty zero-minimum-size View as its TabHost content, since the real
     * content lives in the ViewPager. The context is held weakly so the factory does not keep the
     * activity alive.
     */
    public static final class TabContentFactory implements TabHost.TabContentFactory {
        private final WeakReference<Context> mContext;

        public TabContentFactory(Context context) {
            mContext = new WeakReference<>(context);
        }

        /**
         * Returns null once the context has been collected, so no view is built for a dead
         * activity.
         */
        public View createTabContent(String tag) {
            Context context = mContext.get();
            final View result;
            if (context == null) {
                result = null;
            } else {
                result = new View(context);
                result.setMinimumWidth(0);
                result.setMinimumHeight(0);
            }
            return result;
        }
    }

    /**
     * Read through get() before any UI work; addTab, getItem and updateTabUI do nothing or return
     * null once the activity is gone.
     */
    private final WeakReference<FragmentActivity> mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    private final List<TabInfo> mTabs;
    /**
     * Tag to shown flag, and getCount counts the true entries. Tabs sharing a tag share one entry,
     * so they hide and show together and count once.
     */
    private final Map<String, Boolean> mTabVisibility;
    /**
     * Tab index to either the same index, if the tab is shown, or POSITION_NONE, if it is hidden.
     * getTabIndex, getPagePosition and getItemPosition skip the POSITION_NONE entries.
     */
    private HashMap<Integer, Integer> mTabPositions;
    /**
     * Page position to the fragment the pager currently holds there. Filled in instantiateItem and
     * cleared in destroyItem.
     */
    private final SparseArray<Fragment> mRegisteredFragments;

    /**
     * Optional view with id tab_container inside the TabHost. When it is a HorizontalScrollView,
     * onPageSelected scrolls it to the selected tab.
     */
    private final View mTabContainer;

    /**
     * Created lazily by whichever add, remove or trigger method runs first. Being a set, the same
     * listener added twice is called once, and call order is unspecified.
     */
    private HashSet<OnPageChangeListener> mPageChangeListeners;

    /**
     * Constructor
     *
     * @param fragment The Fragment containing the {@link TabHost} and {@link ViewPager}.
     * @param tabHost The {@link TabHost} having the tabs.
     * @param pager The {@link ViewPager} that displays the contents of the adapter (one per tab).
     */
    public TabbedPagerAdapter(Fragment fragment, TabHost tabHost, ViewPager pager) {
        this(fragment.getChildFragmentManager(), fragment.getActivity(), tabHost, pager);
    }

    /**
     * Wires this adapter as the TabHost listener, the ViewPager adapter and the pager's page
     * listener. Tabs added later through addTab then drive both widgets, and getCount is 0 until
     * the first addTab.
     */
    private TabbedPagerAdapter(FragmentManager fragmentManager, FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(fragmentManager);
        mContext = new WeakReference<>(activity);
        mTabHost = tabHost;
        mViewPager = pager;

        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTabs = new ArrayList<>();
        mTabVisibility = new HashMap<>();
        mTabPositions = new HashMap<>();

        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);

        mRegisteredFragments = new SparseArray<>();
        mTabContainer = tabHost.findViewById(R.id.tab_container);
    }

    private boolean hasTabContainer() {
        return mTabContainer != null;
    }

    private boolean isTabContainerScrollable() {
        return mTabContainer instanceof HorizontalScrollView;
    }

    /**
     * Maps a page position to a tab index by counting only shown tabs. Example: tabs A, B, C with
     * B hidden, so positions are {0:0, 1:-2, 2:2}; page 1 skips B and returns index 2.
     */
    private int getTabIndex(int position) {
        int shown = 0;
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabPositions.get(i) != POSITION_NONE) {
                if (shown == position) {
                    return i;
                }
                shown++;
            }
        }
        // A position past the last shown tab falls through and is returned unchanged.
        return position;
    }

    /**
     * Inverse of getTabIndex: counts the shown tabs before tabIndex. With B hidden as above, tab
     * index 2 gives page 1.
     */
    private int getPagePosition(int tabIndex) {
        int position = 0;
        for (int i = 0; i < tabIndex; i++) {
            if (mTabPositions.get(i) != POSITION_NONE) {
                position++;
            }
        }
        return position;
    }

    /**
     * Add a tab to the tabbed view. Specify a title, a class and args.
     *
     * @param tabSpec The {@link TabHost.TabSpec} for this tab.
     * @param title The title text for the tab.
     * @param clss The {@link Class} type of the {@link Fragment}s this tab will
     * display.
     * @param args Arguments to supply when this tab is constructed.
     */
    public void addTab(TabHost.TabSpec tabSpec, CharSequence title, Class<?> clss, Bundle args) {
        FragmentActivity context = mContext.get();
        if (context != null) {
            tabSpec.setContent(new TabContentFactory(context));

            View indicator = mInflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
            TextView tv = (TextView) indicator.findViewById(R.id.tab_indicator_title);
            tv.setText(title);
            tabSpec.setIndicator(indicator);

            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            // The new tab's index equals the current size, and it starts shown. Both maps are
            // filled before mTabHost.addTab, which can select the first tab and so call
            // onTabChanged, which reads them.
            mTabPositions.put(mTabs.size(), mTabs.size());
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            mTabVisibility.put(tag, true);
            notifyDataSetChanged();
            updateTabUI();
        }
    }

    /**
     * The pager asks where an existing fragment now belongs. The answer is the page position of
     * the first shown tab whose class is exactly the fragment's class, or POSITION_NONE (-2) so
     * the pager drops it. Two tabs with the same class both resolve to the first.
     */
    @Override
    public int getItemPosition(Object object)
    {
        int result = 0;
        int index = 0;
        for (TabInfo info : mTabs)
        {
            if (mTabPositions.get(index++) != -2)
            {
                if (info.mClass == object.getClass())
                {
                    return result;
                }
                result ++;
            }
        }

        return POSITION_NONE;
    }

    /**
     * Marks every tab carrying this tag as hidden. An unknown tag only adds a false entry, which
     * leaves getCount unchanged. notifyDataSetChanged then makes the pager re-query
     * getItemPosition.
     */
    public void hideTab(String tag) {
        if (mTabVisibility.containsKey(tag)) {
            mTabVisibility.remove(tag);
        }

        int i = 0;
        for (TabInfo info : mTabs)
        {
            if (info.mTag.equals(tag))
            {
                mTabPositions.put(i, POSITION_NONE);
            }
            i++;
        }

        mTabVisibility.put(tag, false);
        updateTabUI();
        notifyDataSetChanged();
    }

    /**
     * Mirror of hideTab: each matching tab's position entry goes back to its own index, and the
     * tag is marked shown.
     */
    public void showTab(String tag) {
        if (mTabVisibility.containsKey(tag)) {
            mTabVisibility.remove(tag);
        }

        int i = 0;
        for (TabInfo info : mTabs)
        {
            if (info.mTag.equals(tag))
            {
                mTabPositions.put(i, i);
            }
            i++;
        }

        mTabVisibility.put(tag, true);
        updateTabUI();
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Kept in step with the pager, so getRegisteredFragment only reports pages the pager still
        // holds.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        // Also records fragments the state adapter restores rather than creating through getItem,
        // because every page passes through here.
        mRegisteredFragments.put(position, f);
        return f;
    }

    /**
     * Get the {@link Fragment} registered with this position.
     * Note: If there are currently no added {@link Fragment}s for this position this method
     *       may return a garbage collected (and therefore invalidated) {@link Fragment}.
     * @param position the position for which a registered {@link Fragment} should be returned
     * @return the {@link Fragment} registered for position,
     *      or <code>null</code> if none is available.
     */
    public Fragment getRegisteredFragment(int position) {
        Fragment fragment;
        try {
            fragment = mRegisteredFragments.get(position);
        }
        catch (ClassCastException e) {
            fragment = null;
        }
        return fragment;
    }

    /**
     * Creates the page fragment for a page position. The position is first turned into a tab
     * index, the tab's class is instantiated by name with its args, and listeners get
     * onPageInstantiated before the pager receives the fragment.
     */
    @Override
    public Fragment getItem(int position) {
        FragmentActivity context = mContext.get();
        if (context == null) {
            return null;
        }

        position = getTabIndex(position);
        TabInfo info = mTabs.get(position);

        // Starts at the position-th shown tab; moving forward past hidden tabs keeps the page on a
        // shown tab.
        while (!mTabVisibility.get(info.mTag) && position < mTabs.size()) {
            position++;
            info = mTabs.get(position);
        }

        Fragment f = Fragment.instantiate(context, info.mClass.getName(), info.mArgs);
        triggerPageInstantiated(f);
        return f;
    }

    /**
     * Counts visible tags rather than mTabs entries, so hidden tabs add no pages.
     */
    @Override
    public int getCount() {
        int result = 0;
        for (boolean visible : mTabVisibility.values()) {
            if (visible) {
                result++;
            }
        }
        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = mTabHost.getTabWidget();
        // Focus into the tab widget is blocked while the tab changes, so switching tabs from a
        // swipe does not move focus onto the tab indicator. The old focusability is put back right
        // after.
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        updateTabUI();
        mTabHost.setCurrentTab(getTabIndex(position));
        widget.setDescendantFocusability(oldFocusability);
        triggerPageChanged(position);

        // The page position is converted to a tab index again because hidden tabs still occupy
        // TabWidget children.
        View tab = widget.getChildTabViewAt(getTabIndex(position));
        if (hasTabContainer() && isTabContainerScrollable()) {
            HorizontalScrollView hsv = (HorizontalScrollView) mTabContainer;
            hsv.smoothScrollTo(tab.getLeft(), tab.getTop());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Reached when the user picks a tab. Setting the pager's item fires onPageSelected, which sets
     * the same tab back. The cycle ends there because the TabHost does not re-notify a tab that is
     * already current.
     */
    @Override
    public void onTabChanged(String tabId) {
        int position = getPagePosition(mTabHost.getCurrentTab());
        updateTabUI();
        mViewPager.setCurrentItem(position);
        triggerPageChanged(position, tabId);
    }

    /**
     * Colours tab titles: the current tab index gets bcText, and the others get bcLink. Indices
     * run from 0 below getCount, the number of visible tags.
     */
    public void updateTabUI() {
        FragmentActivity context = mContext.get();
        if (context != null) {
            int current = mTabHost.getCurrentTab();
            for (int i = 0; i < getCount(); i++) {
                TabWidget widget = mTabHost.getTabWidget();
                TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(R.id.tab_indicator_title);
                if (i == current) {
                    title.setTextColor(ContextCompat.getColor(context, R.color.bcText));
                } else {
                    title.setTextColor(ContextCompat.getColor(context, R.color.bcLink));
                }
            }
        }
    }

    /**
     * Page listener for this adapter. Scroll callbacks default to no-ops, and onPageInstantiated
     * is optional. onPageSelected(int) comes from page swipes, and onPageSelected(int, String)
     * comes from tab clicks.
     */
    public abstract static class OnPageChangeListener implements ViewPager.OnPageChangeListener {
        public abstract void onPageSelected(int position, String tabTag);
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageScrollStateChanged(int state) {}
        public void onPageInstantiated(Fragment fragment) {}
    }

    public void addPageChangedListener(OnPageChangeListener listener) {
        if (mPageChangeListeners == null) {
            mPageChangeListeners = new HashSet<OnPageChangeListener>();
        }
        mPageChangeListeners.add(listener);
    }

    public void removePageChangedListener(OnPageChangeListener listener) {
        if (mPageChangeListeners == null) {
            mPageChangeListeners = new HashSet<OnPageChangeListener>();
        }
        mPageChangeListeners.remove(listener);
    }

    /**
     * Fired from onPageSelected with the page position. The tag-carrying overload below is fired
     * from onTabChanged.
     */
    private void triggerPageChanged(int position) {
        if (mPageChangeListeners == null) {
            mPageChangeListeners = new HashSet<OnPageChangeListener>();
        }
        for (OnPageChangeListener listener : mPageChangeListeners) {
            listener.onPageSelected(position);
        }
    }

    private void triggerPageChanged(int position, String tabTag) {
        if (mPageChangeListeners == null) {
            mPageChangeListeners = new HashSet<OnPageChangeListener>();
        }
        for (OnPageChangeListener listener : mPageChangeListeners) {
            listener.onPageSelected(position, tabTag);
        }
    }

    private void triggerPageInstantiated(Fragment fragment) {
        if (mPageChangeListeners == null) {
            mPageChangeListeners = new HashSet<OnPageChangeListener>();
        }
        for (OnPageChangeListener listener : mPageChangeListeners) {
            listener.onPageInstantiated(fragment);
        }
    }

    public interface FragmentIteratorBlock {
        public void onFragment(Fragment fragment);
    }

    /**
     * Visits only fragments currently registered at page positions 0 to getCount() - 1, skipping
     * positions that have none.
     */
    public void doForEachFragment(FragmentIteratorBlock fragmentIteratorBlock) {
        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = getRegisteredFragment(i);
            if (fragment != null) {
                fragmentIteratorBlock.onFragment(fragment);
            }
        }
    }

    /**
     * For pages hosted by an activity itself (band.NuBandActivity): the pages go into the activity's
     * fragment manager.
     */
    public TabbedPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        this(activity.getSupportFragmentManager(), activity, tabHost, pager);
    }
}
