package com.mivevex.android.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import com.google.android.material.tabs.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.home.event.RequestRefreshTabEvent;
import com.mivevex.android.home.model.ParcelableStoryGroup;
import com.mivevex.tellato.home.data.StoryGroup;
import api.Controllers;

import java.util.Collection;

/**
 * One of the top-level tabs in the "home" feature that populates a {@link HomeTabsAdapter}.
 */
public final class HomeTabInfo implements TabLayout.OnTabSelectedListener {
    /** Category name of stories to display in the featured tab. */
    private static final String FEATURED = "featured";
    /** Category name of stories to display in the music feed tab. */
    private static final String FEED = "feed";
    /** Category name of conversations to display in the messages tab. */
    private static final String MESSAGES = "messages";
    /** Category names that identify the featured tab. */
    static final String[] FEATURED_TYPES = {FEATURED};
    /** Category names that identify the feed tab. */
    static final String[] FEED_TYPES = {FEED};
    /** Category names that identify the messages tab. */
    static final String[] MESSAGES_TYPES = {MESSAGES};
    private final Collection<StoryGroup> mGroups;
    /** Cached bundle for creating the {@link Fragment} connected to this tab. */
    private Bundle mArgs;
    /** The count of newly-available stories represented in this tab. */
    private int mAvailableNewStories;
    /** See {@link #setIgnoreNextSelectEvent(boolean)}. Defaults to false. */
    private boolean mIgnoreNextSelectEvent;
    /** The {@link Fragment} class which backs this tab. */
    private final Class<?> mClass;

    /**
     * Builds the fragment arguments once. The groups go into a parcelable array under "groups",
     * the key that HomeTabsAdapter.getItemPosition(Object) reads back to match a fragment to its
     * tab. Renaming it makes every fragment look stale.
     */
    HomeTabInfo(@NonNull Collection<StoryGroup> groups, int availableNewStories, @NonNull Class<?> cls) {
        mGroups = groups;
        mClass = cls;
        mAvailableNewStories = availableNewStories;
        mArgs = new Bundle();
        final StoryGroup[] groupsArray = new StoryGroup[groups.size()];
        groups.toArray(groupsArray);
        mArgs.putParcelableArray("groups", ParcelableStoryGroup.createArray(groupsArray));
    }

    TabLayout.Tab getTab(TabLayout layout) {
        TellaTo app = (TellaTo) layout.getContext().getApplicationContext();
        String title;
        // A tab holding any group named "featured" gets the featured title, then "messages".
        // Anything else, including an empty collection, gets the music feed title.
        if (isMemberOfType(FEATURED_TYPES)) {
            title = app.getString(R.string.home_tab_featured);
        } else if (isMemberOfType(MESSAGES_TYPES)) {
            title = app.getString(R.string.home_tab_messages);
        } else {
            title = app.getString(R.string.home_tab_music_feed);
        }
        TabLayout.Tab result = layout.newTab();
        result.setCustomView(R.layout.tab_info_layout);
        result.setText(title);
        TextView newCount = (TextView)(result.getCustomView().findViewById(R.id.new_count));
        // A count from 1 to 10 is shown as is. Above 10, the plus string is formatted with 10, so
        // 25 new stories shows the same as 11. Zero or negative hides the badge.
        if (mAvailableNewStories > 0 && mAvailableNewStories <= 10) {
            newCount.setVisibility(View.VISIBLE);
            newCount.setText(app.getString(R.string.tab_new_count, mAvailableNewStories));
        } else if (mAvailableNewStories > 10) {
            newCount.setVisibility(View.VISIBLE);
            newCount.setText(app.getString(R.string.tab_new_count_plus, 10));
        } else {
            newCount.setVisibility(View.GONE);
        }
        // The listeners below get from a tab back to its info through this tag.
        result.setTag(this);
        return result;
    }

    public Collection<StoryGroup> getCategory() {
        return mGroups;
    }

    void setNewCount(int newCount) {
        mAvailableNewStories = newCount;
    }

    private boolean isMemberOfType(String[] typeCollection) {
        return isMemberOfType(mGroups, typeCollection);
    }

    private static boolean isMemberOfType(Collection<StoryGroup> groups, String[] typeCollection) {
        for (StoryGroup group : groups) {
            if (isMemberOfType(group, typeCollection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null group name never matches, and an empty type array gives false.
     */
    static boolean isMemberOfType(StoryGroup group, String[] typeCollection) {
        boolean result = false;
        for (String typeName : typeCollection) {
            if (typeName.equals(group.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Only the fragment class and the group contents count. The new count and the argument
        // bundle are ignored, so updateTabs can pair a fresh info with the old one and copy its
        // count across.
        if (obj != null && obj instanceof HomeTabInfo) {
            HomeTabInfo other = (HomeTabInfo) obj;
            if (other.mClass.equals(mClass) && StoryGroup.contentsEqual(other.mGroups, mGroups)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Used by {@link HomeTabsAdapter#getItem(int)}.
     */
    public Bundle getArgs() {
        return mArgs;
    }

    @NonNull
    Class<?> getFragmentClass() {
        return mClass;
    }

    public int getNewCount() { return mAvailableNewStories; }

    /**
     * Disable the next onTabSelected call, for when the tab that is already selected gets
     * added to the layout again.
     */
    private void setIgnoreNextSelectEvent(boolean value) {
        mIgnoreNextSelectEvent = value;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Every tab's info listens on the same layout, so each one hears every selection and acts
        // only when the selected tab's category is its own. The ignore flag is spent by a single
        // call.
        if (mIgnoreNextSelectEvent) {
            mIgnoreNextSelectEvent = false;
        } else {
            HomeTabInfo tabInfo = (HomeTabInfo) tab.getTag();
            // Plain selection refreshes only when the controller reports new stories. Reselecting
            // always refreshes.
            if (StoryGroup.contentsEqual(tabInfo.getCategory(), getCategory()) && Controllers.getHomeFeedController().countNewItems(getCategory()) > 0) {
                Controllers.getHomeFeedController().eventBus.notifyObservers(new RequestRefreshTabEvent(this));
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        HomeTabInfo tabInfo = (HomeTabInfo) tab.getTag();
        if (StoryGroup.contentsEqual(tabInfo.getCategory(), getCategory())) {
            Controllers.getHomeFeedController().eventBus.notifyObservers(new RequestRefreshTabEvent(this));
        }
    }

    static void setIgnoreNextSelectEvent(HomeTabInfo info) {
        info.setIgnoreNextSelectEvent(true);
    }

}
