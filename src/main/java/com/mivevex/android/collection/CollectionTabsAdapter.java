/*
 * Builds and drives the tabs of the collection screen. Collection and wishlist are always shown, a
 * followers tab is shown only when the user is logged in and the collection has items, and a
 * following tab comes last. The constructor may start a first full sync and subscribes the adapter
 * to the collection, app-event and social observables. update() reacts only to new-count events by
 * posting onNewFollowersCountChanged, which either refreshes the followers badge in place or asks
 * for the tab list to be rebuilt. Tab positions used by requestTab and the badge code follow the
 * order in which updateTabs adds tabs.
 */
package com.mivevex.android.collection;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.collection.event.SocialNewCountsUpdatedEvent;
import com.mivevex.android.widget.ScrollToTopFragment;
import com.mivevex.android.widget.viewpager.TabInfo;
import com.mivevex.android.widget.viewpager.TabbedFragmentPagerAdapter;
import com.mivevex.shared.platform.Platform;

import api.Controllers;
import app.auth.LoginController;
import app.collection.CollectionFragment;
import app.collection.WishlistFragment;
import app.collection.state.CollectionSyncController;
import app.fan2.FanFollowersFragment;
import app.fan2.FanFollowingFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class CollectionTabsAdapter extends TabbedFragmentPagerAdapter implements Observer {

    static final String TAB_COLLECTION = "collection";
    static final String TAB_WISHLIST = "wishlist";

    private static final String TAB_FOLLOWERS = "followers";
    private static final String TAB_FOLLOWING = "following";
    /**
     * Static, so this throttle is shared by every adapter instance. Starting at 0 means the first
     * check always passes, because the current time minus 0 is far above the limit.
     */
    private static long sLastInitialSyncAttempt = 0L;
    /**
     * Set by each updateTabs call; true exactly when the followers tab was added at position 2.
     */
    private boolean mShowingFollowers;
    /**
     * Badge count last applied to the followers tab; only written while that tab is shown.
     */
    private int mCurrentNewFollowers;

    CollectionTabsAdapter(Context context, FragmentManager fm, TabLayout tabs, ViewPager pager) {
        super(context, fm, tabs, pager);
        if (LoginController.isLoggedIn() && !CollectionSyncController.getInstance().hasSyncDate()) {
            // Allows at most one initial sync every 600000 ms (ten minutes). For example, an
            // adapter built five minutes after the last attempt subscribes to the collection
            // observable instead. In the sync branch the adapter is not added to the collection
            // observable.
            if ((System.currentTimeMillis() - sLastInitialSyncAttempt) >= 600000L) {
                // We're logged in but haven't synced anything yet. Perform an initial sync for the
                // collection and following pages. Remember that we sync'd just now so that we don't
                // pull this trigger again.
                CollectionSyncController.getInstance().startFullSync(null);
                sLastInitialSyncAttempt = System.currentTimeMillis();
            } else {
                // A previous initial sync attempt was performed recently; observe the collection instead.
                Controllers.getCollectionController().observable.addObserver(this);
            }
        } else {
            Controllers.getCollectionController().observable.addObserver(this);
        }
        // Both of these subscriptions happen on every path; update() ignores any notification that
        // is not a SocialNewCountsUpdatedEvent.
        TellaTo.appEvents.addObserver(this);
        SocialController.observable.addObserver(this);
    }

    /**
     * Returning null gives the pager no adapter state, so nothing is carried over for restoring.
     */
    @Override
    public Parcelable saveState() {
        // Don't allow saving/restoring state for this page.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the resource ids set in updateTabs, so a tab keeps its id when its position
        // shifts, for example following at 2 or at 3.
        TabInfo info = getTabs().get(position);
        return info.getId();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager treat every current item as removed on a data-set
        // change, so pages are recreated after the tab list is rebuilt and positions can shift.
        return POSITION_NONE;
    }

    private boolean mayHaveFollowersTab() {
        // Same condition updateTabs uses to add the followers tab, so requestTab's positions match
        // the built list as long as login and collection state haven't changed since the last
        // rebuild.
        return LoginController.isLoggedIn() && Controllers.getCollectionController().hasItems();
    }

    void requestTab(String tab) {
        ViewPager pager = getViewPager();
        if (pager == null) {
            return;
        }

        // Stays -1 for unknown names and for followers when that tab is absent, and then the pager
        // is left where it is. Example: logged out, the tabs are collection, wishlist, following,
        // so "followers" does nothing and "following" goes to 2.
        int pos = -1;
        boolean mayHaveFollowersTab = mayHaveFollowersTab();
        if (TAB_COLLECTION.equals(tab)) {
            pos = getCollectionPosition();
        } else if (TAB_WISHLIST.equals(tab)) {
            pos = getWishlistPosition();
        } else if (TAB_FOLLOWERS.equals(tab) && mayHaveFollowersTab) {
            pos = 2;
        } else if (TAB_FOLLOWING.equals(tab)) {
            // The following tab moves up one slot when there is no followers tab.
            pos = mayHaveFollowersTab ? 3 : 2;
        }

        if (pos >= 0) {
            // Passing false switches page without the scroll animation.
            pager.setCurrentItem(pos, false);
        }
    }

    int getCollectionPosition() {
        return 0;
    }

    int getWishlistPosition() {
        return 1;
    }

    @Override
    public List<TabInfo> updateTabs() {
        ArrayList<TabInfo> tabs = new ArrayList<>();

        // Configure collection and wishlist subpages first.
        String collectionTitle = getApp().getString(R.string.collection_tab_collection);
        tabs.add(new TabInfo(collectionTitle, CollectionFragment.class)
                .setClickObservable(Controllers.getCollectionController().observable)
                .setId(R.id.collection_collection_tab));

        String wishlistTitle = getApp().getString(R.string.collection_tab_wishlist);
        tabs.add(new TabInfo(wishlistTitle, WishlistFragment.class)
                .setClickObservable(Controllers.getCollectionController().observable)
                .setId(R.id.collection_wishlist_tab));

        // One Bundle is shared by the followers and following fragments and carries the signed-in
        // user's fan id.
        Bundle arguments = new Bundle();
        // Pass the user's fan ID into the fragments.
        arguments.putLong("fan_id", Controllers.getBioController().getId());
        arguments.putBoolean("is_for_user", true);
        // Reset on every rebuild so that a tab list without the followers tab also stops
        // onNewFollowersCountChanged from touching index 2.
        mShowingFollowers = false;
        // If logged in (also needed to have an followers/following pages), and have collection items (needed to show followers page),
        // include followers subpage.
        if (mayHaveFollowersTab()) {

            mShowingFollowers = true;
            // Starts at 0 when no counts have arrived yet, since getNewFollowersCount returns 0
            // for a missing record.
            mCurrentNewFollowers = Controllers.getSocialController().getNewFollowersCount();

            String followersTitle = getApp().getString(R.string.collection_tab_followers);
            tabs.add(new TabInfo(followersTitle, FanFollowersFragment.class, arguments)
                    .setNewCount(Controllers.getSocialController().getNewFollowersCount())
                    .setClickObservable(Controllers.getCollectionController().observable)
                    .setId(R.id.collection_followers_tab));
        }

        // Include following subpage.
        String followingTitle = getApp().getString(R.string.collection_tab_following);
        tabs.add(new TabInfo(followingTitle, FanFollowingFragment.class, arguments)
                .setClickObservable(Controllers.getCollectionController().observable)
                .setId(R.id.collection_following_tab));

        TabLayout tabLayout = getTabLayout();
        if (tabLayout != null) {
            // Scrollable mode because three or four tabs may be shown.
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        return tabs;
    }

    private int getCurrentNewFollowers() {
        return mCurrentNewFollowers;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof SocialNewCountsUpdatedEvent) {
            // onNewFollowersCountChanged is marked @MainThread, so the work is posted through the
            // platform dispatcher instead of run on the notifier's thread. The count is read again
            // when the runnable runs rather than taken from the event.
            Runnable updater = new Runnable() {
                public void run() {
                    onNewFollowersCountChanged(Controllers.getSocialController().getNewFollowersCount());
                }
            };
            Platform.getDispatcher().post(updater);
        }
    }

    void scrollCurrentFragmentToTop() {
        Object fragment = getPrimaryItem();
        // Only fragments implementing ScrollToTopFragment respond; any other primary item is left
        // alone.
        if (fragment instanceof ScrollToTopFragment) {
            ((ScrollToTopFragment) fragment).scrollToTop(true);
        }
    }

    @MainThread
    private void onNewFollowersCountChanged(int newFollowersCount) {
        TabLayout tabLayout = getTabLayout();
        // Index 2 holds the followers tab because updateTabs adds it third. If the layout is gone
        // while that tab is shown, nothing changes, not even the stored count.
        if (tabLayout != null && mShowingFollowers) {
            // When the count changes, just update the pill setting if there is already a followers pill.
            TabLayout.Tab tab = tabLayout.getTabAt(2);
            if (tab != null) {
                TabInfo.updateNewCount(tab, newFollowersCount);
            }
            mCurrentNewFollowers = newFollowersCount;
        } else if (!mShowingFollowers) {
            // The followers tab isn't shown yet; rebuild the tabs.
            requestTabUpdate();
        }
    }
}
