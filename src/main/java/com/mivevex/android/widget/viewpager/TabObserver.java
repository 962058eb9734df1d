/*
 * Rebuilds a TabLayout's tabs from a TabbedFragmentPagerAdapter whenever the adapter reports a
 * data change, then reselects the tab at the pager's current item. The layout, pager and adapter
 * are held weakly, and update does nothing once any of them has been collected.
 */
package com.mivevex.android.widget.viewpager;

import android.database.DataSetObserver;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

class TabObserver extends DataSetObserver {

    /**
     * Weak references keep this observer, which the adapter owns, from holding the views alive
     * after they are discarded.
     */
    private WeakReference<TabLayout> mTabLayout;
    private WeakReference<ViewPager> mViewPager;
    private WeakReference<TabbedFragmentPagerAdapter> mAdapter;

    TabObserver(TabLayout tabLayout, ViewPager viewPager, TabbedFragmentPagerAdapter collectionTabsAdapter) {
        mTabLayout = new WeakReference<>(tabLayout);
        mViewPager = new WeakReference<>(viewPager);
        mAdapter = new WeakReference<>(collectionTabsAdapter);
    }

    /**
     * Tabs are rebuilt before setupWithViewPager links the new layout to the pager.
     */
    void updateComponents(TabLayout tabLayout, ViewPager viewPager, TabbedFragmentPagerAdapter collectionTabsAdapter) {
        mTabLayout = new WeakReference<>(tabLayout);
        mViewPager = new WeakReference<>(viewPager);
        mAdapter = new WeakReference<>(collectionTabsAdapter);
        update();
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onChanged() {
        update();
    }

    @Override
    public void onInvalidated() {
        update();
    }

    /**
     * Safe to call directly; the adapter calls it when its tab list is unchanged so that other
     * per-tab data, such as counts, is still refreshed.
     */
    public void update() {
        TabLayout tabLayout = mTabLayout.get();
        TabbedFragmentPagerAdapter adapter = mAdapter.get();
        ViewPager viewPager = mViewPager.get();

        if (tabLayout != null && adapter != null && viewPager != null) {
            // All tabs are recreated each time rather than diffed, so each one picks up its
            // TabInfo's current count and listener.
            tabLayout.removeAllTabs();
            int count = adapter.getCount();

            for (int i = 0; i < count; i++) {
                TabInfo info = adapter.getTabInfo(i);
                // The tabs are added unselected; selection is restored below from the pager's
                // position.
                tabLayout.addTab(info.getTab(tabLayout), false);
            }

            // Reselect the tab matching the pager's current item
            if (count > 0) {
                int viewPagerItem = viewPager.getCurrentItem();
                if (viewPagerItem != tabLayout.getSelectedTabPosition()) {
                    // Only attempt to update a tab when the index is within the range of tabs we have
                    if (viewPagerItem < tabLayout.getTabCount()) {
                        TabLayout.Tab tab = tabLayout.getTabAt(viewPagerItem);
                        if (tab != null && !tab.isSelected()) {
                            tab.select();
                        }
                    }
                }
            }
        }
    }
}
