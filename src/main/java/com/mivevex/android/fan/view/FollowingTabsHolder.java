/*
 * Tab row shown at the top of FollowingAdapter's list when both bands and fans are followed. It
 * builds a "bands" tab and a "fans" tab whose tags are R.id.bands and R.id.fans.
 * FollowingAdapter.onTabSelected reads those tags to switch its mode. The adapter adds itself as a
 * tab listener when this row is attached to the window and removes itself when the row is
 * detached.
 */
package com.mivevex.android.fan.view;

import android.content.res.ColorStateList;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.monkey.MonkeyController;

public class FollowingTabsHolder extends FollowViewHolder {
    public static final int LAYOUT = R.layout.fan_artist_tabs_holder;
    public static final int VIEW_TYPE = R.id.fan_artist_tabs_holder;

    public FollowingTabsHolder(View itemView, @FollowingAdapter.Mode int mode) {
      // Passes false because the tab row is never a follower row, so no badge logic applies.
      super(itemView, false);
        // hook up the tabbed view; the tab matching the current mode starts selected
        TabLayout tabLayout = (TabLayout) itemView.findViewById(R.id.fan_artist_tabs);
        TabLayout.Tab bandsTab = tabLayout.newTab()
            .setTag(R.id.bands)
            .setCustomView(R.layout.sub_tab_layout)
            .setText(R.string.artists_and_labels);
        TabLayout.Tab fansTab = tabLayout.newTab()
            .setTag(R.id.fans)
            .setCustomView(R.layout.sub_tab_layout)
            .setText(R.string.fans);
        // The tab that matches the mode is selected here, before the adapter attaches its
        // listener, so this first selection does not trigger a mode change.
        tabLayout.addTab(bandsTab, mode == FollowingAdapter.MODE_ARTISTS);
        tabLayout.addTab(fansTab, mode == FollowingAdapter.MODE_FANS);
        ColorStateList tabsTextColor = ContextCompat.getColorStateList(itemView.getContext(), R.color.feed_tab_textcolor);
        tabLayout.setTabTextColors(tabsTextColor);
    }

  public void addOnTabSelectedListener(TabLayout.OnTabSelectedListener listener) {
    TabLayout tabs = (TabLayout) itemView.findViewById(R.id.fan_artist_tabs);
    tabs.addOnTabSelectedListener(listener);
  }

  public void removeOnTabSelectedListener(TabLayout.OnTabSelectedListener listener) {
    TabLayout tabs = (TabLayout) itemView.findViewById(R.id.fan_artist_tabs);
    tabs.removeOnTabSelectedListener(listener);
  }

  @Override
    public void monkeyTestAction(MonkeyController monkey) {
      TabLayout tabs = (TabLayout) itemView.findViewById(R.id.fan_artist_tabs);
      // Picks a tab index from the monkey controller, bounded by the tab count, and selects it,
      // which runs the adapter's listener.
      tabs.getTabAt(monkey.random(tabs.getTabCount())).select();
    }
}
