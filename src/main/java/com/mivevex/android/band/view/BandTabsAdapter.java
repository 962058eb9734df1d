/*
 * Builds the pager tabs of a band page and reports tab switches to stats. updateTabs lists up to
 * three tabs in a fixed order and records each one's position. The order is artists for labels,
 * music when the discography is non-empty, and merch when the merchography is non-empty.
 * setPrimaryItem compares the shown position with those recorded positions.
 */
package com.mivevex.android.band.view;

import android.content.Context;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.widget.viewpager.TabInfo;
import com.mivevex.android.widget.viewpager.TabbedFragmentPagerAdapter;
import com.mivevex.generated.Controllers;

import java.util.ArrayList;
import java.util.List;

public class BandTabsAdapter extends TabbedFragmentPagerAdapter {
    /**
     * Each tab's position, or -1 when that tab is absent; all are reset on every updateTabs call.
     */
    private int mArtistsTab = -1;
    private int mMusicTab = -1;
    private int mMerchTab = -1;
    /**
     * Stays -1 until a first page is shown, so the first call counts as a change.
     */
    private int mLastPrimary = -1;
    private final BandFull mBandDetails;

    public BandTabsAdapter(Context c, FragmentManager fm, TabLayout tabs,
                           ViewPager pager, BandFull bandDetails) {
        super(c, fm, tabs, pager);
        mBandDetails = bandDetails;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // setPrimaryItem can run repeatedly for the same page, so an event is recorded only when
        // the position differs from the previous call. For example, with music at 0 and merch at
        // 1, moving to 1 records the merch event once.
        final boolean changed = position != mLastPrimary;
        mLastPrimary = position;
        if (changed && position != mArtistsTab){
            if (position == mMerchTab) {
                Controllers.stats().recordEvent("artist_profile_merch_tab_pressed");
            } else if (position == mMusicTab) {
                Controllers.stats().recordEvent("artist_profile_music_tab_pressed");
            }
        }
    }

    @Override
    public List<TabInfo> updateTabs() {
        mArtistsTab = -1;
        mMusicTab = -1;
        mMerchTab = -1;
        final ArrayList<TabInfo> result = new ArrayList<>();
        final Bundle args = new Bundle();
        args.putLong("band_id", mBandDetails.getID());

        // Positions are handed out in order as tabs are added, so a non-label with no music gets
        // merch at 0.
        int tab = 0;
        if (mBandDetails.isLabel()) {
            mArtistsTab = tab++;
            // Each tab gets its own copy of the band_id bundle.
            result.add(new TabInfo(mBandDetails.getNavTitle("a"), ArtistsFragment.class, new Bundle(args)));
        }

        if (!mBandDetails.getDiscography().isEmpty()) {
            mMusicTab = tab++;
            result.add(new TabInfo(mBandDetails.getNavTitle("m"), DiscographyFragment.class, new Bundle(args)));
        }

        if (!mBandDetails.getMerchography().isEmpty()) {
            mMerchTab = tab++;
            result.add(new TabInfo(mBandDetails.getNavTitle("p"), MerchographyFragment.class, new Bundle(args)));
        }

        final TabLayout tabs = getTabLayout();
        if (tabs != null) {
            // Hides the tab strip when there are zero tabs or one tab.
            tabs.setVisibility(result.size() > 1 ? View.VISIBLE : View.GONE);
        }

        return result;
    }
}
