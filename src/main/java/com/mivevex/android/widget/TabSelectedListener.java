/*
 * Moves a ViewPager to the page of each selected tab and holds both views weakly so the listener
 * keeps neither alive. Selections are skipped while the TabLayout carries a true ignore_events
 * tag, which lets code change the selected tab without moving the pager. Unselect and reselect do
 * nothing.
 */
package com.mivevex.android.widget;

import com.google.android.material.tabs.TabLayout;

import com.mivevex.android.R;

import java.lang.ref.WeakReference;

public class TabSelectedListener implements TabLayout.OnTabSelectedListener {
    private final WeakReference<TabLayout> mTabs;
    /**
     * The AndroidX ViewPager is named in full because this package has its own ViewPager class.
     */
    private final WeakReference<androidx.viewpager.widget.ViewPager> mPager;

    public TabSelectedListener(TabLayout tabs, androidx.viewpager.widget.ViewPager pager) {
        this.mTabs = new WeakReference<>(tabs);
        this.mPager = new WeakReference<>(pager);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        TabLayout tabs = mTabs.get();
        androidx.viewpager.widget.ViewPager pager = mPager.get();

        if (tabs == null || pager == null) {
            // These have been garbage collected, so ignore.
            return;
        }
        Boolean should = (Boolean) tabs.getTag(R.id.ignore_events);
        // A missing tag counts as false, so selections go through by default.
        if (should == null || !should) {
            pager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
