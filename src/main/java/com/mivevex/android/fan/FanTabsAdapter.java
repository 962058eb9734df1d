/*
 * Builds a fan profile's tab pager, adding a collection, wishlist, followers or following tab only
 * when the fan's matching count is above zero, and maps fixed tab constants to the positions those
 * tabs end up at. Callers switch tabs through selectTab or selectCollectionWishlistItem; the
 * latter parks a feed token that setPrimaryItem hands to the collection or wishlist fragment once
 * the pager reports it as the current page. setPrimaryItem also remembers the current page so that
 * now-playing navigation queries are forwarded to it.
 */
package com.mivevex.android.fan;

import android.content.Context;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.fan.view.FanTabInfo;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.widget.viewpager.TabInfo;
import com.mivevex.android.widget.viewpager.TabbedFragmentPagerAdapter;
import com.mivevex.tellato.fan.data.FanBio;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.generated.Controllers;

import java.util.ArrayList;
import java.util.List;

public class FanTabsAdapter extends TabbedFragmentPagerAdapter implements NowPlayingNavigationStrategy {

    /**
     * These are logical tab ids, not pager positions; getItemPosition converts them, since an
     * absent tab shifts every later tab one place left.
     */
    public static final int TAB_COLLECTION = 0;
    public static final int TAB_WISHLIST = 1;
    public static final int TAB_FOLLOWERS = 2;
    public static final int TAB_FOLLOWING = 3;

    private final FanBio mFan;

    /**
     * Page the pager last reported as primary; getNowPlayingNavigationStrategy reads it.
     */
    private Object mPrimaryItem;
    /**
     * Item to scroll to when the next primary page is reported; set by
     * selectCollectionWishlistItem and cleared by setPrimaryItem after a single use.
     */
    private FeedToken mTargetCollectionWishlistToken;

    public FanTabsAdapter(Context context, FragmentManager fm, TabLayout tabLayout, ViewPager viewPager, FanBio fan) {
        super(context, fm, tabLayout, viewPager);

        mFan = fan;
    }

    @Override
    public List<TabInfo> updateTabs() {
        // The order of the checks below fixes the tab order, and getItemPosition depends on this
        // same order and the same greater-than-zero tests.
        List<TabInfo> res = new ArrayList<>();
        if (mFan.getCollectionSize() > 0) {
            Bundle args = new Bundle();
            args.putLong("fan_id", mFan.getID());
            // Collection and wishlist share one fragment class, and this flag tells it which list
            // to load.
            args.putBoolean("is_wishlist", false);
            res.add(new FanTabInfo(
                    getApp().getString(R.string.collection_tab_collection),
                    CollectionWishlistFragment.class,
                    args));
        }
        if (mFan.getWishlistSize() > 0) {
            Bundle args = new Bundle();
            args.putLong("fan_id", mFan.getID());
            args.putBoolean("is_wishlist", true);
            res.add(new FanTabInfo(
                    getApp().getString(R.string.collection_tab_wishlist),
                    CollectionWishlistFragment.class,
                    args));
        }
        if (mFan.getFollowersCount() > 0) {
            Bundle args = new Bundle();
            args.putLong("fan_id", mFan.getID());
            // No is_for_user key is set, so FollowersFragment reads false and shows these
            // followers as another fan's list, with pull-to-refresh disabled.
            res.add(new FanTabInfo(
                    getApp().getString(R.string.collection_tab_followers),
                    FollowersFragment.class,
                    args));
        }
        if (mFan.getFollowingCount() > 0) {
            Bundle args = new Bundle();
            args.putLong("fan_id", mFan.getID());
            res.add(new FanTabInfo(
                    getApp().getString(R.string.collection_tab_following),
                    FollowingFragment.class,
                    args));
        }
        return res;
    }

    /**
     * Counts how many shown tabs come before the requested one. If the requested collection or
     * wishlist tab is absent, the result stays 0. Followers and following positions are derived
     * only from the tabs before them. Example: with no collection but a wishlist and followers
     * present, TAB_FOLLOWING gives count 2, so position 2.
     */
    public int getItemPosition(int tab) {
        int pos = 0;
        boolean hasCollection = mFan.getCollectionSize() > 0;
        boolean hasWishlist = mFan.getWishlistSize() > 0;
        boolean hasFollowers = mFan.getFollowersCount() > 0;
        if (tab == TAB_COLLECTION && hasCollection) {
            pos = 0;
        } else if (tab == TAB_WISHLIST && hasWishlist) {
            if (hasCollection) {
                pos = 1;
            }
        } else if (tab == TAB_FOLLOWERS) {
            if (hasCollection && hasWishlist) {
                pos = 2;
            } else if (hasCollection || hasWishlist) {
                pos = 1;
            }
        } else if (tab == TAB_FOLLOWING) {
            int count = 0;
            if (hasCollection) {
                ++count;
            }
            if (hasWishlist) {
                ++count;
            }
            if (hasFollowers) {
                ++count;
            }
            if (count == 3) {
                pos = 3;
            } else if (count == 2) {
                pos = 2;
            } else if (count == 1) {
                pos = 1;
            }
        }
        return pos;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mPrimaryItem = object;
        // The token is cleared even when the page is not a CollectionWishlistFragment, so a
        // pending scroll applies only to the first page reported after it was set.
        if (mTargetCollectionWishlistToken != null) {
            if (mPrimaryItem instanceof CollectionWishlistFragment) {
                ((CollectionWishlistFragment) mPrimaryItem).scrollToItem(mTargetCollectionWishlistToken);
            }
            mTargetCollectionWishlistToken = null;
        }
        // The primary page may have changed, so the now-playing controller is asked to check its
        // strategy again.
        Controllers.nowPlaying().checkStrategy();
    }

    @Override
    public int getNowPlayingNavigationStrategy(Track playingTrack) {
        int strategy;
        // Delegates to the current page when it implements the interface; otherwise it returns 1.
        if (mPrimaryItem instanceof NowPlayingNavigationStrategy) {
            strategy = ((NowPlayingNavigationStrategy) mPrimaryItem).getNowPlayingNavigationStrategy(playingTrack);
        } else {
            strategy = 1;
        }
        return strategy;
    }

    public void selectCollectionWishlistItem(int tab, FeedToken itemToShow) {
        ViewPager pager = getViewPager();
        if (pager != null) {
            int pos = getItemPosition(tab);
            // The token is stored before switching so that setPrimaryItem finds it when the pager
            // reports the new page. With no pager, nothing is stored.
            mTargetCollectionWishlistToken = itemToShow;
            pager.setCurrentItem(pos, false);
        }
    }

    public void selectTab(int tab) {
        ViewPager pager = getViewPager();
        if (pager != null) {
            int pos = getItemPosition(tab);
            pager.setCurrentItem(pos, false);
        }
    }

}
