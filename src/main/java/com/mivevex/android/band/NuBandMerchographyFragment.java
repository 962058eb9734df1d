/*
 * Shows a band's merchandise as a grid of cells, each with art, a title and a type name, and opens
 * a merch screen when a cell is tapped. setBand and onCreateView can arrive in either order.
 * setBand records the band and marks it dirty, and updateIfDirty builds a fresh adapter only once
 * both the band and the grid exist. The adapter filters the band's merch list once, when it is
 * built. While binding cells it reads the band's discography to borrow art for items that have
 * none.
 */
package com.mivevex.android.band;

import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.mivevex.android.merch.MerchActivity;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.DiscographyItem;
import com.mivevex.android.band.model.MerchographyItem;
import com.mivevex.android.widget.CachedImageView;

import app.stats.StatsController;

import java.util.List;

public class NuBandMerchographyFragment extends Fragment implements NuBandFragment {
    private TellaTo mApp;

    private BandFull mBand;
    private boolean mDirty;
    private View mRootView;

    private GridView mGridView;
    private MerchographyAdapter mAdapter;

    /**
     * Reads the tapped item from the current adapter, logs a stats event, then launches
     * MerchActivity with the item's band id and merch id as extras.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MerchographyItem item = mAdapter.getItem(position);
            StatsController.getInstance().recordEvent("artist_profile_merch_item_pressed");
            Intent i = new Intent(view.getContext(), MerchActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra("band_id", mAdapter.getItem(position).getBandId());
            i.putExtra("merch_id", mAdapter.getItem(position).getId());
            view.getContext().startActivity(i);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so mBand survives and the next
        // onCreateView rebuilds the adapter on the new grid.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (TellaTo) getActivity().getApplicationContext();

        // Reuses the discography layout; only its grid_view is looked up here.
        mRootView = inflater.inflate(R.layout.nu_band_discography_fragment, container, false);

        mGridView = (GridView) mRootView.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(mItemClickListener);

        // Covers the case where setBand ran before the view existed.
        updateIfDirty();

        return mRootView;
    }

    public void setBand(final BandFull band) {
        // Compares by reference, so passing the same band object again does not rebuild the grid.
        if (mBand != band) {
            mBand = band;
            mDirty = true;
            updateIfDirty();
        }
    }

    private void updateIfDirty() {
        // mDirty is never cleared, so once a band is set, each new view also gets a fresh adapter;
        // before onCreateView the grid is null and the work waits for it.
        if (mDirty && mGridView != null) {
            mAdapter = new MerchographyAdapter(mBand, mGridView);
            mGridView.setAdapter(mAdapter);
        }
    }

    public void scrollToTop() {
        // Needs onCreateView to have run, since mGridView is only assigned there.
        mGridView.smoothScrollToPosition(0);
    }

    public void setScrollListener(AbsListView.OnScrollListener l) {

    }

    /**
     * This tab reports that it is never scrolled past the details or follow sections.
     */
    public boolean isScrolledPastDetails() {
        return false;
    }

    public boolean isScrolledPastFollow() {
        return false;
    }

    public static final class MerchographyAdapter extends BaseAdapter {
        private final BandFull mBand;
        private final GridView mGridView;
        private final TellaTo mApp;
        private final LayoutInflater mInflater;
        private final List<MerchographyItem> mItems;

        public MerchographyAdapter(BandFull band, GridView v) {
            mBand = band;
            mGridView = v;
            mApp = (TellaTo) mGridView.getContext().getApplicationContext();
            mInflater = LayoutInflater.from(mGridView.getContext());
            // The filtered list is fixed for the adapter's life; a changed band needs a new
            // adapter through setBand.
            mItems = MerchographyItem.filter(mBand.getMerchography());
        }

        public int getCount() {
            return mItems.size();
        }

        public MerchographyItem getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return mItems.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a cell only when the grid offers no recycled view; a recycled cell keeps
            // its old art and text until they are set below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_merchography_item, parent, false);
            }

            final MerchographyItem item = getItem(position);

            final CachedImageView art = (CachedImageView) convertView.findViewById(R.id.art);

            final TextView title = (TextView) convertView.findViewById(R.id.title);
            final TextView type = (TextView) convertView.findViewById(R.id.type);

            // An image id of 0 means the merch item has no picture of its own. A discography entry
            // matches when its item id equals the merch download id and its type equals the
            // download type, and the first match wins; a null art id falls back to 0.
            if (item.getImageId() == 0) {
                // no image of its own: use the art of the matching discography item
                List<DiscographyItem> dItems = mBand.getDiscography();
                int len = dItems.size();
                boolean matched = false;
                for (int i = 0; i < len; i++) {
                    DiscographyItem dItem = dItems.get(i);
                    if (dItem.getItemId() == item.getDownloadId() && dItem.getItemType().equals(item.getDownloadType())) {
                        art.setImageCache("ephemeral_art");
                        art.setImageId(dItem.getArtId() != null ? dItem.getArtId() : 0);
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    // no matching item either: blank art, so a recycled cell drops its old image
                    art.setImageId(0);
                }
            } else {
                art.setImageCache("band_photos");
                art.setImageId(item.getImageId());
            }

            // Only items with a download title and a download type of "a" get the combined string,
            // formatted with the download title first and the item title second; all others show
            // the item title alone.
            if (item.getDownloadTitle() != null && "a".equals(item.getDownloadType())) {
                title.setText(title.getContext().getString(R.string.nu_band_merchography_item_with_dl_title, item.getDownloadTitle(), item.getTitle()));
            } else {
                title.setText(item.getTitle());
            }

            type.setText(item.getTypeName());

            return convertView;
        }
    }
}
