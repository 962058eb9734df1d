/*
 * Builds a two-tab row, artists and labels versus fans, for the follow list. The tags set on each
 * tab are what FanFollowAdapter.onTabSelected reads to pick its mode, and the adapter calls
 * addTabListener and removeTabListener as the row attaches and detaches. The tab layout and the
 * divider visibility both depend on whether the list belongs to the logged-in user.
 */
package app.fan.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.mivevex.android.R;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;
import app.monkey.MonkeyMode;

public class FanArtistTabsHolder extends FollowViewHolder {

    public FanArtistTabsHolder(@NonNull View itemView, int defaultMode, boolean loggedInUser) {
        super(itemView, false);

        TabLayout tabs = itemView.findViewById(R.id.fan_artist_tabs);

        // Logged-in users get the collection subtab view; everyone else gets the fan container
        // subtab.
        int tabLayout = R.layout.fan_container_subtab;
        if (loggedInUser) {
            tabLayout = R.layout.collection_follow_subtab_layout;
        }

        TabLayout.Tab bands = tabs.newTab()
                .setTag(R.id.item_tag_bands)
                .setCustomView(tabLayout)
                .setText(R.string.artists_and_labels);
        TabLayout.Tab fans = tabs.newTab()
                .setTag(R.id.item_tag_fans)
                .setCustomView(tabLayout)
                .setText(R.string.fans);
        // Only the tab matching defaultMode is selected: 0 selects the bands tab, 1 the fans tab.
        tabs.addTab(bands, defaultMode == 0);
        tabs.addTab(fans, defaultMode == 1);
        tabs.setTabTextColors(ContextCompat.getColorStateList(itemView.getContext(), R.color.feed_tab_textcolor));
    }

    /**
     * Callers inflate the layout this returns and pass the same loggedInUser to the constructor,
     * so the subtab view chosen there matches this layout.
     */
    public static int getTabsLayoutId(boolean loggedInUser) {
        if (loggedInUser) {
            return R.layout.collection_following_tabs_holder;
        }
        return R.layout.fan_artist_tabs_holder;
    }

    @Override
    public void bindEmpty(Context context, boolean loggedInUser, boolean compact) {
        // border is shown only on other users' lists and collectionBorder only on the logged-in
        // user's, so exactly one of them appears.
        final View border = itemView.findViewById(R.id.divider);
        final View collectionBorder = itemView.findViewById(R.id.collection_divider);

        // the inflated tabs layout may lack either divider,
        // so check both before toggling visibility
        if (border != null && collectionBorder != null) {
            border.setVisibility(loggedInUser ? View.GONE : View.VISIBLE);
            collectionBorder.setVisibility(loggedInUser ? View.VISIBLE : View.GONE);
        }
    }

    public void addTabListener(TabLayout.OnTabSelectedListener listener) {
        TabLayout tabs = itemView.findViewById(R.id.fan_artist_tabs);
        tabs.addOnTabSelectedListener(listener);
    }

    public void removeTabListener(TabLayout.OnTabSelectedListener listener) {
        TabLayout tabs = itemView.findViewById(R.id.fan_artist_tabs);
        tabs.removeOnTabSelectedListener(listener);
    }

    @Override
    public void onMonkeyEvent(final MonkeyMode monkeyMode) {
        TabLayout tabContainer = itemView.findViewById(R.id.fan_artist_tabs);
        // Selects a tab at a random index in [0, tabCount).
        tabContainer.getTabAt(monkeyMode.nextRandomInt(tabContainer.getTabCount())).select();
    }

}
