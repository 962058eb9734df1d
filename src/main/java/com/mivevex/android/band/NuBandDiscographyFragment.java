/*
 * Shows a band's discography as a grid, each item with art, title and release month and year, plus
 * an artist line only when it differs from the band's name. The activity hands in the band through
 * setBand, possibly before the view exists; mDirty records that, and updateIfDirty builds a
 * DiscographyAdapter once the grid is inflated. Taps record a stats event and open either the full
 * view or a preview for the item. The fragment ignores the scroll listener and always reports that
 * it is not scrolled past details or follow.
 */
package com.mivevex.android.band;

import androidx.fragment.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.DiscographyItem;
import com.mivevex.android.widget.CachedImageView;

import api.Controllers;
import app.stats.StatsController;

/**
 * The discography tab for the band view
 */
public class NuBandDiscographyFragment extends Fragment implements NuBandFragment {
    private TellaTo mApp;
    private BandFull mBand;
    private GridView mGridView;
    /**
     * Set once a band arrives and never cleared, so each later onCreateView builds a fresh adapter
     * for its newly inflated grid.
     */
    private boolean mDirty;
    private DiscographyAdapter mAdapter;
    private View mRootView;

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
            DiscographyItem item = mAdapter.getItem(position);
            StatsController.getInstance().recordEvent("artist_profile_music_item_pressed");
            // Items in the collection open the full talrevia view; all others open the limited
            // view, which also takes the band id.
            if (Controllers.getCollectionController().isInCollection(item.getItemType(), item.getItemId())) {
                new TellaTo.TalreviaLauncher(view.getContext(), item.getItemType(), item.getItemId()).launch();
            } else {
                new TellaTo.TalreviaPreviewLauncher(view.getContext(), item.getItemType(), item.getItemId(), item.getBandId()).launch();
            }
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its band survive activity recreation; only the view is rebuilt, and
        // onCreateView rebinds the new grid through updateIfDirty.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (TellaTo) getActivity().getApplicationContext();
        mRootView = inflater.inflate(R.layout.nu_band_discography_fragment, container, false);
        mGridView = (GridView) mRootView.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(mItemClickListener);

        updateIfDirty();

        return mRootView;
    }

    public void setBand (BandFull band) {
        // Compared by identity: the same object is ignored, while a different object, even with
        // equal data, rebuilds the adapter.
        if (mBand != band) {
            mBand = band;
            mDirty = true;
            updateIfDirty();
        }
    }

    private void updateIfDirty () {
        // The grid is null before onCreateView, so a band set early is shown once the view is
        // created.
        if (mDirty && mGridView != null) {
            mAdapter = new DiscographyAdapter(mBand, mGridView);
            mGridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void scrollToTop () {
        // Called from the activity's scroll-to-top tap.
        mGridView.smoothScrollToPosition(0);
    }

    @Override
    public void setScrollListener (AbsListView.OnScrollListener mScrollListener) {

    }

    @Override
    public boolean isScrolledPastDetails() {
        return false;
    }
    @Override
    public boolean isScrolledPastFollow() {
        return false;
    }

    public final static class DiscographyAdapter extends BaseAdapter {
        private final BandFull mBand;
        private final TellaTo mApp;
        private final GridView mGridView;
        private final LayoutInflater mInflater;

        public DiscographyAdapter (BandFull band, GridView gridView) {
            mBand = band;
            mGridView = gridView;
            mApp = (TellaTo) gridView.getContext().getApplicationContext();
            mInflater = LayoutInflater.from(gridView.getContext());
        }

        @Override
        public int getCount () {
            // Count and items are read from the band's list on every call, not copied.
            return mBand.getDiscography().size();
        }

        @Override
        public DiscographyItem getItem (int position) {
            return mBand.getDiscography().get(position);
        }

        @Override
        public long getItemId (int position) {
            DiscographyItem item = mBand.getDiscography().get(position);
            // Ids hash the item type and item id joined as text; e.g. a type that prints as t with
            // id 123 gives the hash of "t123".
            return (item.getItemType() + "" + item.getItemId()).hashCode();
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are reused, and their child views are looked up again on every call.
                convertView = mInflater.inflate(R.layout.nu_band_discography_item, parent, false);
            }

            DiscographyItem item = getItem(position);

            CachedImageView art;
            TextView title, artist, date;

            art = (CachedImageView) convertView.findViewById(R.id.art);
            title = (TextView) convertView.findViewById(R.id.title);
            artist = (TextView) convertView.findViewById(R.id.artist);
            date = (TextView) convertView.findViewById(R.id.date);

            art.setImageCache("ephemeral_art");
            art.setThumbSize(mApp.getResources().getDimensionPixelSize(R.dimen.discography_art_size));
            // Items without art get image id 0.
            art.setImageId(item.getArtId() != null ? item.getArtId() : 0L);
            title.setText(item.getTitle());
            // Release dates are in seconds, hence the factor of 1000 for the millisecond API; only
            // abbreviated month and year are shown.
            date.setText(DateUtils.formatDateTime(mApp, item.getReleaseDate() * 1000L, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
            // The artist line is hidden when it matches the band's name, and is made visible again
            // when a reused row shows another artist.
            if (item.getArtist().equals(mBand.getName())) {
                artist.setVisibility(View.GONE);
            } else {
                artist.setVisibility(View.VISIBLE);
                artist.setText(item.getArtist());
            }

            return convertView;
        }
    }
}
