/*
 * Describes one pager tab: its title, the fragment class with optional arguments, an id, a
 * new-item count and an optional click observable. getTab builds a TabLayout.Tab from this data.
 * It shows a count badge, tags the tab with this TabInfo, and adds a touch listener when an
 * observable is set. updateNewCount later reaches the same TabInfo through that tag to change an
 * existing tab's badge. equals and tabsEqual let the pager adapter tell whether a freshly built
 * tab list differs from the current one.
 */
package com.mivevex.android.widget.viewpager;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.widget.event.TabClickedEvent;

import java.util.List;
import java.util.Observable;

public class TabInfo {

    private final Class<?> mFragmentClass;
    private final CharSequence mTitle;
    private Bundle mBundle;
    private int mId;
    /**
     * Badge rule used by both getTab and updateNewCount: 1 to 10 shows the exact count, above 10
     * shows the plus string with 10, and zero or negative hides the badge.
     */
    private int mNewCount;
    /**
     * When this is null, getTab installs no touch listener, so touches are left to TabLayout's own
     * handling.
     */
    private Observable mClickObservable;

    public TabInfo(@NonNull CharSequence title, @NonNull Class<?> fragmentClass) {
        mTitle = title;
        mFragmentClass = fragmentClass;
    }

    public TabInfo(@NonNull CharSequence title, @NonNull Class<?> fragmentClass, @NonNull Bundle bundle) {
        this(title, fragmentClass);
        mBundle = bundle;
    }

    /**
     * The layout is captured by the touch listener and queried at touch time, so the selected-tab
     * check reflects whatever is selected when the finger goes down.
     */
    public TabLayout.Tab getTab(final TabLayout layout) {
        TabLayout.Tab tab = layout.newTab();
        tab.setCustomView(getLayoutRes());
        tab.setText(mTitle);

        // The badge is optional: if the custom layout has no new_count view, the count is simply
        // not shown.
        TextView newCountTextView = (TextView) tab.getCustomView().findViewById(R.id.new_count);
        if (newCountTextView != null) {
            // For example, a count of 3 formats tab_new_count with 3, a count of 25 formats
            // tab_new_count_plus with 10, and 0 hides the view.
            if (mNewCount > 0 && mNewCount <= 10) {
                newCountTextView.setVisibility(View.VISIBLE);
                newCountTextView.setText(newCountTextView.getResources().getString(R.string.tab_new_count, mNewCount));
            } else if (mNewCount > 10) {
                newCountTextView.setVisibility(View.VISIBLE);
                newCountTextView.setText(newCountTextView.getResources().getString(R.string.tab_new_count_plus, 10));
            } else {
                newCountTextView.setVisibility(View.GONE);
            }
        }

        // The tag is what lets the touch listener recognise its own tab and lets updateNewCount
        // recover this TabInfo from a bare Tab.
        tab.setTag(this);

        if (mClickObservable != null) {
            tab.getCustomView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        TabLayout.Tab selectedTab = layout.getTabAt(layout.getSelectedTabPosition());
                        // The check compares by reference, so another TabInfo that is equal in
                        // value is not treated as the selected tab.
                        if (selectedTab != null && selectedTab.getTag() == TabInfo.this) {
                            // Touching the already selected tab notifies observers instead of reselecting it
                            mClickObservable.notifyObservers(new TabClickedEvent(TabInfo.this));
                            consumed = true;
                        } else {
                            // The listener then returns false, so TabLayout still receives the
                            // touch and selects the tab normally.
                            v.performClick();
                        }

                    }
                    // True only for ACTION_DOWN on the selected tab; every other action passes
                    // through unconsumed.
                    return consumed;
                }
            });
        }

        return tab;
    }

    @LayoutRes
    public int getLayoutRes() {
        return R.layout.tab_info_layout;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public TabInfo setId(@IdRes int id) {
        mId = id;
        return this;
    }

    public int getId() {
        return mId;
    }

    @NonNull
    public Class<?> getFragmentClass() {
        return mFragmentClass;
    }

    @Nullable
    public Bundle getBundle() {
        return mBundle;
    }

    public TabInfo setNewCount(int newCount) {
        mNewCount = newCount;
        return this;
    }

    public TabInfo setClickObservable(Observable observable) {
        mClickObservable = observable;
        return this;
    }

    /**
     * Stores the count in the tagged TabInfo first, so a later rebuild through getTab keeps the
     * badge. Because the count is part of equals, this also changes how the TabInfo compares in
     * tabsEqual. The view is then updated with the same ranges that getTab uses.
     */
    public static void updateNewCount(@NonNull TabLayout.Tab tab, int newNotificationsCount) {
        TabInfo tabInfo = (TabInfo) tab.getTag();
        if (tabInfo != null) {
            tabInfo.setNewCount(newNotificationsCount);
        }

        View tabCustomView = tab.getCustomView();
        if (tabCustomView != null) {
            TextView newCountTextView = (TextView) tabCustomView.findViewById(R.id.new_count);
            if (newCountTextView != null) {
                if (newNotificationsCount > 0 && newNotificationsCount <= 10) {
                    newCountTextView.setVisibility(View.VISIBLE);
                    newCountTextView.setText(newCountTextView.getResources().getString(R.string.tab_new_count, newNotificationsCount));
                } else if (newNotificationsCount > 10) {
                    newCountTextView.setVisibility(View.VISIBLE);
                    newCountTextView.setText(newCountTextView.getResources().getString(R.string.tab_new_count_plus, 10));
                } else {
                    newCountTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only fragment class, new count and title are compared; id, bundle and observable do not
     * affect equality.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = false;
        if (obj instanceof TabInfo) {
            TabInfo other = (TabInfo) obj;
            isEqual = other.mFragmentClass.equals(mFragmentClass)
                    && other.mNewCount == mNewCount
                    && other.mTitle.equals(mTitle);
        }
        return isEqual;
    }

    /**
     * Two null lists are equal and one null list is not. Otherwise the lists must match in size
     * and be equal element by element in order, so [A, B] against [B, A] gives false.
     */
    public static boolean tabsEqual(final List<TabInfo> first, final List<TabInfo> second) {
        boolean isEqual;
        if (first == null && second == null) {
            isEqual = true;
        } else if (first != null && second == null) {
            isEqual = false;
        } else if (first == null && second != null) {
            isEqual = false;
        } else if (first.size() == second.size()) {
            int size = first.size();
            isEqual = true;
            for (int i = 0; i < size; i++) {
                if (!first.get(i).equals(second.get(i))) {
                    isEqual = false;
                    break;
                }
            }
        } else {
            isEqual = false;
        }
        return isEqual;
    }

}
