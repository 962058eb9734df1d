package app.fan2;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.tellato.fan.FanController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a fan's profile: collection, wishlist, playlists, followers and following. A tab with
 * nothing to show is left out, so a tab's page index depends on which tabs the bio has.
 */
public class FanProfilePagerAdapter extends FragmentStatePagerAdapter {

    public final Context context;
    public final FanBio bio;
    public final boolean viaSuggestion;
    public final List<FanController.FanProfileTab> tabs = new ArrayList<>();
    public WeakReference<TabLayout> tabLayout;
    public WeakReference<ViewPager> viewPager;
    public boolean paused;
    public boolean refreshPending;

    public FanProfilePagerAdapter(Context context, FragmentManager fm, TabLayout tabLayout, ViewPager viewPager, FanBio bio, boolean viaSuggestion) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context.getApplicationContext();
        this.bio = bio;
        this.viaSuggestion = viaSuggestion;
        attachViews(tabLayout, viewPager);
        updateTabs();
    }

    /**
     * Points the adapter at a new pager and tab strip, after the fragment's view was rebuilt.
     */
    public void attachViews(TabLayout tabLayout, ViewPager viewPager) {
        this.tabLayout = new WeakReference<>(tabLayout);
        this.viewPager = new WeakReference<>(viewPager);
    }

    public final void updateTabs() {
        tabs.clear();
        if (bio.getCollectionSize() > 0) {
            tabs.add(FanController.FanProfileTab.COLLECTION);
        }
        if (bio.getWishlistSize() > 0) {
            tabs.add(FanController.FanProfileTab.WISHLIST);
        }
        if (bio.getPublicPlaylistCount() > 0) {
            tabs.add(FanController.FanProfileTab.PLAYLISTS);
        }
        if (bio.getFollowersCount() > 0) {
            tabs.add(FanController.FanProfileTab.FOLLOWERS);
        }
        if (bio.getFollowingCount() > 0) {
            tabs.add(FanController.FanProfileTab.FOLLOWING);
        }
    }

    /**
     * Rebuilds the tabs and their pages. While paused, the rebuild waits for resume.
     */
    public void refresh() {
        if (paused) {
            refreshPending = true;
            return;
        }
        refreshPending = false;
        updateTabs();
        notifyDataSetChanged();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (refreshPending) {
            refresh();
        }
    }

    /**
     * An absent tab falls back to the first page.
     */
    public int getTabPosition(FanController.FanProfileTab tab) {
        int pos = tabs.indexOf(tab);
        return pos < 0 ? 0 : pos;
    }

    public void showTab(FanController.FanProfileTab tab) {
        ViewPager pager = viewPager.get();
        if (pager != null) {
            pager.setCurrentItem(getTabPosition(tab), false);
        }
    }

    /**
     * Shows the item's tab, whose page scrolls its list to the item once it has loaded.
     */
    public void showTabItem(FanController.FanProfileTab tab, String itemToken) {
        showTab(tab);
        ViewPager pager = viewPager.get();
        if (pager != null) {
            // The pager has made the tab's page: instantiateItem hands it back.
            Object page = instantiateItem(pager, getTabPosition(tab));
            if (page instanceof CollectionFragment) {
                ((CollectionFragment) page).showItem(itemToken);
            } else if (page instanceof AlbumsAndTracksFragment) {
                ((AlbumsAndTracksFragment) page).showItem(itemToken);
            }
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putLong("fan_id", bio.getID());
        args.putBoolean("via_suggestion", viaSuggestion);
        Fragment fragment;
        switch (tabs.get(position)) {
            case COLLECTION:
                fragment = new CollectionFragment();
                break;
            case WISHLIST:
                args.putBoolean("is_wishlist", true);
                fragment = new AlbumsAndTracksFragment();
                break;
            case PLAYLISTS:
                fragment = new FanPlaylistsFragment();
                break;
            case FOLLOWERS:
                fragment = new FanFollowersFragment();
                break;
            default:
                fragment = new FanFollowingFragment();
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages are rebuilt on every refresh.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (tabs.get(position)) {
            case COLLECTION:
                return context.getString(R.string.collection_tab_collection);
            case WISHLIST:
                return context.getString(R.string.collection_tab_wishlist);
            case PLAYLISTS:
                return context.getString(R.string.collection_tab_playlists);
            case FOLLOWERS:
                return context.getString(R.string.follow_tab_followers, bio.getFollowersCount());
            default:
                return context.getString(R.string.follow_tab_following, bio.getFollowingCount());
        }
    }
}
