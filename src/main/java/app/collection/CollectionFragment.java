/*
 * Hosts a three-page ViewPager2 for collection items, playlists and downloads, with a TabLayout
 * that a TabLayoutMediator keeps in step with it, and remembers the selected tab. onCreateView
 * inflates the layout, stores pager and tabLayout, and then calls setupTabs. setupTabs builds the
 * tabs, sets the pager adapter and picks a starting tab from the arguments, then the
 * "collection_fragment" preferences, then the saved state. onPause writes the current tab to
 * preferences and detaches the mediator, and onResume attaches it again. Static helpers size a
 * three-column grid and precache artwork for its first rows.
 */
package app.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.sync.data.CollectionHead;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import api.Controllers;

import app.diagnostics.PerfLog;
import app.support2.LayoutMetrics;
import app.ui.common.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends BaseFragment {
	public ViewPager2 pager;
	public TabLayout tabLayout;
	public TabLayout.Tab albumsTab, playlistsTab, downloadsTab;
	/**
	 * Tab positions run from 0 to 2 in the order the tabs are added; NO_TAB (-1) means no position
	 * is stored.
	 */
	public static final Integer FIRST_TAB = 0, SECOND_TAB = 1, THIRD_TAB = 2, NO_TAB = -1;
	public SharedPreferences prefs;

	/**
	 * width is the pixel width of one column, and columns is the number of columns.
	 */
	public static class GridSize {
		public int width;
		public int columns;

		public GridSize(int width, int columns) {
			this.width = width;
			this.columns = columns;
		}
	}

	/**
	 * Subtracts the left and right grid padding from the screen width and divides by three,
	 * truncating. For a 1080 px screen with 24 px on each side, the result is (1080 - 48) / 3 =
	 * 344 px per column.
	 */
	public static GridSize computeGridSize(Context context) {
		final int screenWidth = (int) LayoutMetrics.getScreenWidth(context);
		final int containerWidth = (int) (1.0f * screenWidth);
		final Resources res = context.getResources();

		final int desiredColumnCount = 3;
		final int gridViewPaddingEnds =
			res.getDimensionPixelSize(R.dimen.collection_grid_view_padding_left) +
				res.getDimensionPixelSize(R.dimen.collection_grid_view_padding_right);
		final int availableWidth = containerWidth - gridViewPaddingEnds;

		final int columnWidth = (int) (((float) availableWidth) / ((float) desiredColumnCount));
		return new GridSize(columnWidth, desiredColumnCount);
	}

	/**
	 * A null head resolves true at once. Otherwise only the first columns × 4 items are
	 * considered, and items without an art ID are skipped. With 3 columns and 20 items, items 0 to
	 * 11 are checked, and if two lack art the imager gets 10 requests at column width.
	 */
	public static Promise<Boolean> precacheArt(final CollectionHead collectionHead) {
		if (collectionHead == null) {
			BCLog.BANDCAMP_LOG.info("no collectionHead for precaching art");
			return new Promise<Boolean>().resolve(true);
		}
		
		// max 4 rows
		final GridSize gridSize = computeGridSize(TellaTo.getInstance());
		final List<CollectionHead.Item> collectionItems = collectionHead.getCollectionItems();

		final int itemSize = gridSize.columns * 4;
		final List<Imager.PrecacheItem> artList = new ArrayList<>(collectionItems.size());
		BCLog.BANDCAMP_LOG.info("precaching art for " + itemSize + " or " + collectionItems.size() + " collection items");
		int thumbSize = gridSize.width;
		for (int i = 0; i < itemSize && i < collectionItems.size(); i++) {
			final Long artID = collectionItems.get(i).getArtID();
			if (artID != null) {
				artList.add(new Artwork.PrecacheRequest(artID, thumbSize));
			}
		}

		return Controllers.getImager().precacheList("collection", artList);
	}
	public TabLayoutMediator tabMediator;
	/**
	 * pager and tabLayout must already be assigned; onCreateView does this before calling here.
	 */
	public void setupTabs(@Nullable Bundle savedInstanceState) {
		albumsTab = tabLayout.newTab()
			.setTag(R.id.collection_albums_and_tracks)
			.setCustomView(R.layout.collection_subtab_layout)
			.setText(getString(R.string.collection_tab_albums_and_tracks));
		playlistsTab = tabLayout.newTab()
			.setTag(R.id.collection_playlist)
			.setCustomView(R.layout.collection_subtab_layout)
			.setText(getString(R.string.collection_tab_playlists));
		downloadsTab = tabLayout.newTab().setTag(R.id.collection_downloads)
			.setCustomView(R.layout.collection_subtab_layout)
			.setText(getString(R.string.collection_tab_downloads));
		// The order albums, playlists, downloads must match both the fragments list and the titles
		// array, because positions index all three.
		tabLayout.addTab(albumsTab);
		tabLayout.addTab(playlistsTab);
		tabLayout.addTab(downloadsTab);


		final List<Class<?>> fragments = new ArrayList<>();
		fragments.add(CollectionItemsFragment.class);
		fragments.add(PlaylistsFragment.class);
		fragments.add(DownloadsFragment.class);
		pager.setAdapter(new CollectionPagerAdapter(this, getViewLifecycleOwner().getLifecycle(), this::getArguments, fragments));

		String[] titles = new String[]{
			getString(R.string.collection_tab_albums_and_tracks),
			getString(R.string.collection_tab_playlists),
			getString(R.string.collection_tab_downloads)
		};
		// The mediator is only created here; onResume attaches it, and attaching rebuilds the tabs
		// from the pager's pages, naming each from titles by its position.
		tabMediator = new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
			tab.setText(titles[position]);
			tab.setCustomView(R.layout.collection_subtab_layout);
		});

		// Restore tab position
		Context c = getContext();
		if (c != null) {
			prefs = c.getSharedPreferences("collection_fragment", Context.MODE_PRIVATE);

			// Get position from args if available
			int tabPosition = NO_TAB;
			BaseBundle args = getArguments();
			// Arguments take priority. On first creation the stored preference is used once and
			// then reset to NO_TAB. Otherwise the saved bundle is read, where a missing key gives
			// 0, the first tab.
			if (args != null && args.containsKey("CollectionFragment.selectedTab")) {
				tabPosition = args.getInt("CollectionFragment.selectedTab", NO_TAB);
			} else if (savedInstanceState == null) {
				// Restore from prefs only on first fragment creation
				tabPosition = prefs.getInt("CollectionFragment.selectedTab", NO_TAB);

				// Reset
				prefs.edit().putInt("CollectionFragment.selectedTab", NO_TAB).apply();
			} else {
				tabPosition = savedInstanceState.getInt("CollectionFragment.selectedTab");
			}

			if (tabPosition != NO_TAB) {
				TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
				tabLayout.selectTab(tab);
				// Passing false jumps straight to the page without a smooth scroll.
				pager.setCurrentItem(tabPosition, false);
			}
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (pager != null) {
					pager.setCurrentItem(tab.getPosition());
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	@Override
	public void onCreate(@Nullable Bundle saved) {
		super.onCreate(saved);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		PerfLog.LOG.mark("CollectionFragment.onCreateView");
		final Context context = inflater.getContext();
		if (context == null) return null;

		View v = inflater.inflate(R.layout.collection_pager_fragment, container, false);
		pager = v.findViewById(R.id.viewpager);
		tabLayout = v.findViewById(R.id.collection_sort_tabs);
		setupTabs(saved);

		// Restore tab position
		prefs = context.getSharedPreferences("collection_fragment", Context.MODE_PRIVATE);

		// Get position from args if available
		int tabPosition = NO_TAB;
		// This repeats setupTabs' choice. If setupTabs took the preference branch, the stored
		// value is already NO_TAB, because apply updates the in-memory preferences at once.
		BaseBundle args = getArguments();
		if (args != null && args.containsKey("CollectionFragment.selectedTab")) {
			tabPosition = args.getInt("CollectionFragment.selectedTab", NO_TAB);
		} else if (saved == null) {
			// Restore from prefs only on first fragment creation
			tabPosition = prefs.getInt("CollectionFragment.selectedTab", NO_TAB);

			// Reset
			prefs.edit().putInt("CollectionFragment.selectedTab", NO_TAB).apply();
		} else {
			tabPosition = saved.getInt("CollectionFragment.selectedTab");
		}

		// Unlike setupTabs, this pass selects the tab but does not move the pager.
		if (tabPosition != NO_TAB) {
			TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
			tabLayout.selectTab(tab);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		// Dropping the adapter releases the pager's pages with the view; the next setupTabs sets a
		// new one.
		pager.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// prefs is assigned during view creation. The position stored here is read on the next
		// first creation that has no tab argument.
		prefs.edit().putInt(
			"CollectionFragment.selectedTab", tabLayout.getSelectedTabPosition()).apply();
		if (tabMediator != null) {
			tabMediator.detach();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (tabMediator != null) {
			tabMediator.attach();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle out) {
		super.onSaveInstanceState(out);
		if (tabLayout != null) {
			out.putInt(
				"CollectionFragment.selectedTab", tabLayout.getSelectedTabPosition());
			// Writes the position to preferences as well as to the bundle, so it is available
			// whether or not the fragment is later restored from state.
			prefs.edit().putInt(
				"CollectionFragment.selectedTab", tabLayout.getSelectedTabPosition()).apply();
		}
	}
}
