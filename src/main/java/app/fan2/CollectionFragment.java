/*
 * Shows a collection screen with two pages, albums and tracks then playlists, in a pager under a
 * tab strip, and picks which page opens first. onCreateView inflates the layout and calls
 * setupTabs, which builds the tabs, the adapter and a listener that moves the pager when a tab is
 * tapped. Both methods pick the starting tab from the arguments, the saved state or a value kept
 * in shared preferences. onPause stores the current tab in those preferences and detaches the tab
 * mediator, and onResume attaches it again.
 */
package app.fan2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.mivevex.android.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import app.collection.CollectionPagerAdapter;

import app.logging.Logger;

import app.ui.common.BaseFragment;

public class CollectionFragment extends BaseFragment {

    /**
     * Page positions in the order setupTabs adds the tabs. NO_TAB means no tab was requested, and
     * it equals what getSelectedTabPosition returns when nothing is selected.
     */
    public static final Integer ALBUMS_TAB = 0;
    public static final Integer PLAYLISTS_TAB = 1;
    public static final Integer NO_TAB = -1;


    public TabLayout tabLayout;
    public TabLayoutMediator tabMediator;
    public SharedPreferences prefs;

    public ViewPager2 viewPager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.LOG.d("CollectionFragment.onCreateView");

        Context context = inflater.getContext();
        if (context == null) return null;

        View v = inflater.inflate(R.layout.fan_profile_collection_fragment, container, false);
        viewPager = v.findViewById(R.id.viewpager);
        tabLayout = v.findViewById(R.id.collection_subtabs);

        setupTabs(savedInstanceState);

        prefs = context.getSharedPreferences("fan_collection_fragment", Context.MODE_PRIVATE);
        Bundle args;
        int selectedTab;
        // The tab is chosen in this order: a tab given in the arguments, then the tab stored in
        // preferences on a fresh start, otherwise the tab from the saved state.
        if (((args = getArguments()) != null) && args.containsKey("FanCollectionFragment.selectedTab")){
            selectedTab = args.getInt("FanCollectionFragment.selectedTab", NO_TAB);
        }
        else if (savedInstanceState == null){
            selectedTab = prefs.getInt("FanCollectionFragment.selectedTab", NO_TAB);
            // The stored tab is reset after it is read, so only one fresh creation uses it.
            // Pausing on playlists stores 1, the next fresh view opens playlists and writes -1,
            // and the view after that opens the default page.
            prefs.edit().putInt("FanCollectionFragment.selectedTab", NO_TAB).apply();
        }
        else {
            // getInt without a default gives 0, the albums page, when the key is missing.
            selectedTab = savedInstanceState.getInt("FanCollectionFragment.selectedTab");

        }
        if (selectedTab != NO_TAB) tabLayout.selectTab(tabLayout.getTabAt(selectedTab));

        return v;
    }

    public void setupTabs(Bundle savedInstanceState) {
        Context context;
        Bundle args;
        // With no context or no arguments nothing is built: the pager gets no adapter and
        // tabMediator stays null, which the null checks in onPause and onResume allow for.
        if (((context = getContext()) == null) || ((args = getArguments()) == null)){
            return;
        }

        List tabClasses = new ArrayList<>();
        TabLayout.Tab albumsFragmentTab = tabLayout.newTab().setId(R.id.collection_albums_and_tracks);
        albumsFragmentTab
                .setCustomView(R.layout.collection_subtab_layout)
                .setText(getString(R.string.collection_tab_albums_and_tracks));
        tabLayout.addTab(albumsFragmentTab);
        tabClasses.add(AlbumsAndTracksFragment.class);
        TabLayout.Tab wishlistFragmentTab = tabLayout.newTab().setId(R.id.collection_playlist);
        wishlistFragmentTab
                .setCustomView(R.layout.collection_subtab_layout)
                .setText(getString(R.string.collection_tab_playlists));
        tabLayout.addTab(wishlistFragmentTab);
        tabClasses.add(FanPlaylistsFragment.class);
        // The adapter reads the arguments through a method reference, so pages built later see
        // whatever the arguments hold at that time, including a token that showItem put there.
        CollectionPagerAdapter adapter = new CollectionPagerAdapter(this, getViewLifecycleOwner().getLifecycle(), this::getArguments, tabClasses);
        viewPager.setAdapter(adapter);

        String tabNames[] = {getString(R.string.collection_tab_albums_and_tracks), getString(R.string.collection_tab_playlists)};

        // The mediator is not attached here but in onResume. Attaching it rebuilds the tabs
        // through this callback, so tabNames must hold one title per page, in tabClasses order.
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(tabNames[position]);
            tab.setCustomView(R.layout.collection_subtab_layout);

        });

        prefs = context.getSharedPreferences("fan_collection_fragment", Context.MODE_PRIVATE);
        int selectedTab;
        if (args.containsKey("FanCollectionFragment.selectedTab")){
            selectedTab = args.getInt("FanCollectionFragment.selectedTab", NO_TAB);
        }
        else if (savedInstanceState == null){
            selectedTab = prefs.getInt("FanCollectionFragment.selectedTab", NO_TAB);
            prefs.edit().putInt("FanCollectionFragment.selectedTab", NO_TAB).apply();
        }
        else {
            selectedTab = savedInstanceState.getInt("FanCollectionFragment.selectedTab");

        }
        if (selectedTab != NO_TAB) {
            tabLayout.selectTab(tabLayout.getTabAt(selectedTab));
            // The pager is moved without animation. Selecting the tab alone would not move it,
            // because the listener below is not added yet.
            viewPager.setCurrentItem(selectedTab, false);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (viewPager != null){
                    viewPager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Shows the albums and tracks sub-tab, whose list scrolls to the item once it has loaded. A
     * sub-page not made yet takes the item from the arguments the pager hands it.
     */
    public void showItem(String itemToken) {
        // getArguments must not be null here.
        getArguments().putString("item_token", itemToken);
        tabLayout.selectTab(tabLayout.getTabAt(ALBUMS_TAB));
        viewPager.setCurrentItem(ALBUMS_TAB, false);
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof AlbumsAndTracksFragment) {
                ((AlbumsAndTracksFragment) page).showItem(itemToken);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter is cleared before the view is torn down, so the discarded pager no longer
        // holds it.
        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the current page, or -1 if no tab is selected, for the next fresh onCreateView to
        // use.
        prefs.edit().putInt("FanCollectionFragment.selectedTab", tabLayout.getSelectedTabPosition()).apply();
        if (tabMediator != null){
            tabMediator.detach();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        if (tabMediator != null){
            tabMediator.attach();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if (tabLayout != null){
            // The tab is also written to preferences, so it survives a later creation that has no
            // saved state.
            outState.putInt("FanCollectionFragment.selectedTab", tabLayout.getSelectedTabPosition());
            prefs.edit().putInt("FanCollectionFragment.selectedTab", tabLayout.getSelectedTabPosition()).apply();

        }
    }

}
