/*
 * Base pager adapter whose pages come from a TabInfo list supplied by the subclass through
 * updateTabs. requestTabUpdate posts work to the platform dispatcher that rebuilds the list and,
 * only when tabsEqual reports a difference, swaps it in and calls notifyDataSetChanged. The
 * registered TabObserver reacts to that call by rebuilding the TabLayout. Between onResume and
 * onPause the adapter is registered with MonkeyMode, which randomly switches pages.
 */
package com.mivevex.android.widget.viewpager;

import android.content.Context;
import android.support.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;

import com.mivevex.android.TellaTo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class TabbedFragmentPagerAdapter extends FragmentStatePagerAdapter implements MonkeyHandler {

    private final TellaTo mApp;
    private WeakReference<TabLayout> mTabLayout;
    private WeakReference<ViewPager> mViewPager;
    private List<TabInfo> mTabs = new ArrayList<>();
    private TabObserver mTabObserver;
    /**
     * Last object passed to setPrimaryItem, so callers can reach the currently shown page.
     */
    private Object mPrimaryItem;

    public TabbedFragmentPagerAdapter(Context c, FragmentManager fm, TabLayout tabs, ViewPager pager) {
        super(fm);
        mApp = (TellaTo) c.getApplicationContext();

        mTabLayout = new WeakReference<>(tabs);
        mViewPager = new WeakReference<>(pager);
        // The observer is registered before the first tab request so that the initial data change
        // also builds the tabs.
        mTabObserver = new TabObserver(tabs, pager, this);
        registerDataSetObserver(mTabObserver);
        requestTabUpdate();
    }

    public void updateComponents(TabLayout tabs, ViewPager pager) {
        mTabLayout = new WeakReference<>(tabs);
        mViewPager = new WeakReference<>(pager);
        mTabObserver.updateComponents(tabs, pager, this);
        requestTabUpdate();
    }

    /**
     * Posting defers updateTabs to the dispatcher, so mTabs still holds the old list right after
     * this returns.
     */
    public void requestTabUpdate() {
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                // Runs the subclass's abstract updateTabs, which must return a fresh list to
                // compare against mTabs.
                List<TabInfo> newTabs = updateTabs();
                try {
                    // Only run notifyDataSetChanged if the tabs are different
                    if (!TabInfo.tabsEqual(mTabs, newTabs)) {
                        mTabs = newTabs;
                        notifyDataSetChanged();
                    } else {
                        // Otherwise, we may have non-tab updates
                        mTabObserver.update();
                    }
                } catch (NullPointerException npe) {
                    // A NullPointerException during the update is logged with the subclass name
                    // and is not rethrown.
                    BCLog.UI_LOG.errorException(npe, "Thrown from", TabbedFragmentPagerAdapter.this.getClass().getSimpleName(), ":", npe.getMessage());
                }
            }
        });
    }

    public abstract List<TabInfo> updateTabs();

    /**
     * The id comes from the TabInfo's hashCode, so it depends on how TabInfo computes hashCode.
     */
    public long getItemId(int position) {
        return mTabs.get(position).hashCode();
    }

    public TellaTo getApp() {
        return mApp;
    }

    @Nullable
    protected TabLayout getTabLayout() {
        return mTabLayout.get();
    }

    @Nullable
    protected ViewPager getViewPager() {
        return mViewPager.get();
    }

    /**
     * Registration is skipped when the pager has already been collected.
     */
    public void onResume() {
        if (getViewPager() != null) {
            MonkeyMode.getInstance().addHandler(this);
        }
    }

    public void onPause() {
        MonkeyMode.getInstance().removeHandler(this);
    }

    /**
     * Each call creates a new fragment by class name, passing the tab's bundle as arguments when
     * one is set.
     */
    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        Fragment fragment;
        if (info.getBundle() != null) {
            fragment = Fragment.instantiate(getApp(), info.getFragmentClass().getName(), info.getBundle());
        } else {
            fragment = Fragment.instantiate(getApp(), info.getFragmentClass().getName());
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    TabInfo getTabInfo(int pos) {
        return mTabs.get(pos);
    }

    public List<TabInfo> getTabs() {
        return mTabs;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mPrimaryItem = object;
    }
    public Object getPrimaryItem() {
        return mPrimaryItem;
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkey) {
        ViewPager viewPager = mViewPager.get();
        // The subclass name is appended so each adapter type gets its own throttle key; with a
        // 3000 interval, shouldRun limits how often a random page is chosen.
        String monkeyActionKey = "tabbed_fragment_pager_adapter_tab_change" + getClass().getSimpleName();
        if (viewPager != null && monkey.shouldRun(monkeyActionKey, 3000)) {
            viewPager.setCurrentItem(monkey.nextRandomInt(getCount()), true);
        }
    }
}
