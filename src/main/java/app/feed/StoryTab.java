/*
 * Describes one home-screen tab: which story groups it shows, which fragment class displays them,
 * and how many unseen stories its badge counts. The constructor packs the groups into an argument
 * bundle for that fragment. buildTabView makes the TabLayout tab and stores this object as its
 * tag. The selection callbacks read that tag back to decide whether to post a StoryLoader event on
 * the home feed controller's bus. Two tabs are equal when their fragment class and group contents
 * match; reference identity plays no part.
 */
package app.feed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import api.Controllers;
import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.home.model.ParcelableStoryGroup;
import com.mivevex.tellato.home.data.StoryGroup;
import com.google.android.material.tabs.TabLayout;
import story.StoryLoader;

import java.util.Collection;

public final class StoryTab implements TabLayout.OnTabSelectedListener
{
    public final static String[] FEATURED_NAMES = { "featured" };
    public final static String[] FEED_NAMES = { "feed" };
    public final static String[] MESSAGES_NAMES = { "messages" };

    public final Collection<StoryGroup> groups;
    public final Class<?> fragmentClass;

    /**
     * Holds the groups under the key "groups" as a parcelable array built in the constructor.
     */
    public Bundle args;

    public int newCount;
    /**
     * One-shot flag: when it is set, the next onTabSelected call only clears it and posts nothing.
     */
    public boolean suppressNextSelect;

    // Groups: which groups does this tab contain.
    // Fragment class: which fragment type should the tab use.
    // New count: Current number of new/unseen stories.

    public StoryTab(Collection<StoryGroup> groups, int newCount, Class<?> fragmentClass)
    {
        this.groups = groups;
        this.fragmentClass = fragmentClass;
        this.newCount = newCount;
        this.args = new Bundle();

        StoryGroup[] groupArray = new StoryGroup[groups.size()];
        groups.toArray(groupArray);
        // The collection is copied into an array first, so an empty collection gives an empty
        // array under this key.
        args.putParcelableArray("groups", ParcelableStoryGroup.createArray(groupArray));
    }

    public Bundle getArgs()
    {
        return args;
    }

    public Collection<StoryGroup> getGroups()
    {
        return groups;
    }

    public Class<?> getFragmentClass()
    {
        return fragmentClass;
    }

    public int getNewCount()
    {
        return newCount;
    }

    public TabLayout.Tab buildTabView(TabLayout tabLayout)
    {
        Context tabContext = tabLayout.getContext();
        TellaTo app = (TellaTo)tabContext.getApplicationContext();

        String label;
        // Labels are chosen in this order: featured, then messages, then the music-feed label for
        // anything else, including a tab with no groups.
        if (hasGroup(FEATURED_NAMES)) {
            label = app.getString(R.string.home_tab_featured);
        } else if (hasGroup(MESSAGES_NAMES)) {
            label = app.getString(R.string.home_tab_messages);
        } else {
            label = app.getString(R.string.home_tab_music_feed);
        }

        TabLayout.Tab tab = tabLayout.newTab();

        tab.setCustomView(R.layout.tab_info_layout);
        tab.setText(label);

        TextView newCountView = (TextView)tab.getCustomView().findViewById(R.id.new_count);
        // A count from 1 to 10 is shown as is. Above 10 the capped form shows 10, so 25 gives the
        // plus text with 10. Zero or a negative count hides the badge.
        if ((newCount > 0) && (newCount <= 10)) {
            // Have some new items - number of new items is fairly small.
            newCountView.setVisibility(View.VISIBLE);
            newCountView.setText(app.getString(R.string.tab_new_count, newCount));
        } else if (newCount > 10) {
            // Have some new items - number of new items exceeds convenient display.
            newCountView.setVisibility(View.VISIBLE);
            newCountView.setText(app.getString(R.string.tab_new_count_plus, 10));
        } else {
            // No new items available.
            newCountView.setVisibility(View.GONE);
        }

        // The selection callbacks cast this tag back to StoryTab, so the tabs they receive are
        // expected to come from this method.
        tab.setTag(this);

        return tab;
    }

    public boolean equals(Object other)
    {
        if (other == null) {
            return false;
        } else if (!(other instanceof StoryTab)) {
            return false;
        } else {
            StoryTab otherTab = (StoryTab)other;
            return (otherTab.fragmentClass.equals(fragmentClass)) && StoryGroup.contentsEqual(otherTab.groups, groups);
        }
    }

    public static boolean matchesAny(StoryGroup group, String[] names)
    {
        String groupName = group.getName();
        for (String name : names) {
            // The match is exact and case-sensitive against the group's name.
            if (name.equals(groupName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean anyMatches(Collection<StoryGroup> groups, String[] names)
    {
        // An empty group collection never matches.
        for (StoryGroup group : groups) {
            if (matchesAny(group, names)) {
                return true;
            }
        }

        return false;
    }

    public final boolean hasGroup(String[] names)
    {
        return anyMatches(groups, names);
    }

    public final void setSuppressNextSelect(boolean val)
    {
        suppressNextSelect = val;
    }

    public void setNewCount(int newCount)
    {
        this.newCount = newCount;
    }

    // TabLayout.OnTabSelectedListener

    public void onTabReselected(TabLayout.Tab tab)
    {
        StoryTab sourceTab = (StoryTab)tab.getTag();
        // Reselection posts a StoryLoader whenever the tapped tab has the same groups, whatever
        // the new-item count.
        if (StoryGroup.contentsEqual(sourceTab.getGroups(), getGroups())) {
            StoryLoader event = new StoryLoader(this);
            Controllers.getHomeFeedController().eventBus.notifyObservers(event);
        }
    }

    public void onTabSelected(TabLayout.Tab tab)
    {
        if (suppressNextSelect) {
            suppressNextSelect = false;
        } else {
            StoryTab sourceTab = (StoryTab)tab.getTag();
            if (StoryGroup.contentsEqual(sourceTab.getGroups(), getGroups())) {
                // Unlike reselection, a plain selection asks for loading only when the controller
                // reports new items for these groups.
                if (Controllers.getHomeFeedController().countNewItems(getGroups()) > 0) {
                    StoryLoader event = new StoryLoader(this);
                    Controllers.getHomeFeedController().eventBus.notifyObservers(event);
                }
            }
        }
    }

    public void onTabUnselected(TabLayout.Tab tab)
    {
        // Do nothing here
    }
}
