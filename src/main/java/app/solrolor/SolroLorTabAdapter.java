/*
 * Builds the band page's tabs in a fixed order: artists for a label, music when the discography is
 * non-empty, and merch when the merchography is non-empty. Each tab fragment receives its own
 * bundle copy holding the band id. The position given to each tab is stored so setPrimaryItem can
 * record which kind of tab became primary. Tabs that are absent keep -1.
 */
package app.solrolor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.band.model.BandFull;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.stats.StatsController;
import app.tabs.BaseTabPagerAdapter;
import app.tabs.FragmentTabSpec;

public class SolroLorTabAdapter extends BaseTabPagerAdapter {

	public final BandFull band;

	/**
	 * -1 marks an absent tab. Page positions are not negative, so -1 never matches in
	 * setPrimaryItem.
	 */
	public int artistsTabIndex = -1;
	public int musicTabIndex = -1;
	public int merchTabIndex = -1;

	public SolroLorTabAdapter(Context context, FragmentManager fm,
								 TabLayout tabLayout,
								 ViewPager viewPager,
								 BandFull band) {
		super(context, fm, tabLayout, viewPager);
		this.band = band;
	}

	@Override
	public List<FragmentTabSpec> getTabSpecs() {

		// Reset on every call, so a tab that has disappeared since the previous call keeps no
		// stale position.
		artistsTabIndex = -1;
		musicTabIndex = -1;
		merchTabIndex = -1;

		final List<FragmentTabSpec> specs = new ArrayList<>();

		final Bundle args = new Bundle();
		args.putLong("band_id", band.getID());

		// Each present tab takes the next position. A non-label band with both music and merch
		// gets music 0 and merch 1.
		int nextTabIndex = 0;

		if (band.isLabel()) {
			artistsTabIndex = nextTabIndex++;

			// Every spec gets a fresh copy of args, so no two fragments share one Bundle.
			specs.add(new FragmentTabSpec(
				band.getNavTitle("a"),
				ArtistsTabFragment.class,
				new Bundle(args)));
		}

		if (!band.getDiscography().isEmpty()) {
			musicTabIndex = nextTabIndex++;
			specs.add(new FragmentTabSpec(
				band.getNavTitle("m"),
				DiscographyFragment.class,
				new Bundle(args)));
		}

		if (!band.getMerchography().isEmpty()) {
			merchTabIndex = nextTabIndex++;
			specs.add(new FragmentTabSpec(
				band.getNavTitle("p"),
				MerchFragment.class,
				new Bundle(args)));
		}

		// hide tab-bar if less than two tabs are available
		final View tabLayoutView = getTabLayout();
		if (tabLayoutView != null) {
			tabLayoutView.setVisibility(specs.size() > 1 ? View.VISIBLE : View.GONE);
		}

		return specs;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Records an event only when the primary object differs from getCurrentItem(), so repeated
		// calls for the same page log nothing.
		if (getCurrentItem() != object) {
			if (position == artistsTabIndex) {
				StatsController.getInstance().recordEvent("artist_profile_artists_tab_pressed");
			} else if (position == musicTabIndex) {
				StatsController.getInstance().recordEvent("artist_profile_music_tab_pressed");
			} else if (position == merchTabIndex) {
				StatsController.getInstance().recordEvent("artist_profile_merch_tab_pressed");
			}
		}

		super.setPrimaryItem(container, position, object);
	}
}
