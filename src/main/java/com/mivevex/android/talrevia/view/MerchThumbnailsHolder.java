/*
 * Shows a package's extra images as a horizontal strip of thumbnails and opens a gallery when one
 * is tapped. The constructor sets the horizontal layout once. setMerchData then installs a
 * ThumbnailsAdapter built from the PackageDetails, which skips the first image id and hands each
 * remaining id to a ThumbHolder. ThumbHolder loads the image and pads the two ends of the strip.
 * On click it opens a GalleryDialog over the package's full image list.
 */
package com.mivevex.android.talrevia.view;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import app.ui.base.GalleryDialog;
import com.mivevex.tellato.talrevia.SupportersManager;
import api.Controllers;

public class MerchThumbnailsHolder extends ViewHolder {

    public static final int VIEW_TYPE = R.id.merch_thumbnails_holder;
    public static final int LAYOUT = R.layout.merch_adapter_thumbnails_item;

    public MerchThumbnailsHolder(View itemView) {
        super(itemView);
        RecyclerView list = itemView.findViewById(R.id.thumbnails);
        // The layout manager is set once per holder, because every later bind reuses the same
        // RecyclerView.
        list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) { }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) { }

    @Override
    public void setMerchData(PackageDetails details, BandFull band, SupportersManager supporters, int bottomMargin) {
        RecyclerView list = itemView.findViewById(R.id.thumbnails);
        // The first bind builds the adapter, and a bind with other PackageDetails replaces it.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // The check compares references. A different PackageDetails object with identical content
        // still gets a new adapter, while rebinding the same object keeps the current one.
        if (!(adapter instanceof ThumbnailsAdapter) || ((ThumbnailsAdapter) adapter).mDeets != details) {
            list.setAdapter(new ThumbnailsAdapter(details));
        }
    }

    private static class ThumbnailsAdapter extends RecyclerView.Adapter<ThumbHolder> {

        private final PackageDetails mDeets;
        /**
         * Read once at construction, and both the item count and the bound ids index into this
         * array.
         */
        private final long[] mPackageImages;
        private final int mFirstItemPadding;

        ThumbnailsAdapter(PackageDetails deets) {
            mDeets = deets;
            mPackageImages = deets.getImageIds();
            // 22dp converted to pixels once per adapter and used as the outer padding of the first
            // and last thumbnail.
            mFirstItemPadding = (int) Controllers.getViewUtils().dpToPx(22);
        }

        @Override
        public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            return new ThumbHolder(inf.inflate(R.layout.limited_talrevia_merch_image_thumb, parent, false));
        }

        @Override
        public void onBindViewHolder(ThumbHolder holder, int position) {
            // Position is shifted by one. With ids [a, b, c, d], positions 0, 1 and 2 show b, c
            // and d.
            holder.bind(mDeets, mFirstItemPadding, mPackageImages[position + 1], position); // ignoring the first item
        }

        @Override
        public int getItemCount() {
            // Four ids give three thumbnails, and a single id gives an empty strip.
            return mPackageImages.length - 1; // ignoring the first item
        }
    }

    private static class ThumbHolder extends RecyclerView.ViewHolder {

        ThumbHolder(View itemView) {
            super(itemView);
        }

        public void bind(PackageDetails deets, int firstItemPadding, long imageId, int position) {

            ImageView img = itemView.findViewById(R.id.img);
            Image.loadMerchIntoMerchographyImage(img, imageId);
            // Position is the adapter position, already shifted past the skipped image, so 0 is
            // the second id in the package.
            if(position == 0) {
                // add extra left padding to correspond to parent.
                itemView.setPadding(firstItemPadding, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            } else if(position == deets.getImageIds().length - 2) {
                // add extra right padding to correspond to parent. this has -2 as the length is checking that of the MerchographyImages and not the image gallery itself.
                itemView.setPadding(0, itemView.getPaddingTop(), firstItemPadding, itemView.getPaddingBottom());
            } else {
                // The side paddings go back to 0 because a recycled view may still carry the
                // first or last item's padding.
                itemView.setPadding(0, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            }
            // A new listener is set on every bind, so a click always uses this bind's package and
            // image id, not those of an earlier item the recycled view showed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGalleryDialog(view.getContext(), deets, imageId);
                }
            });
        }

        private void showGalleryDialog(Context context, PackageDetails deets, long id) {
            long[] images = deets.getImageIds();
            // The dialog gets the whole id array, the first image the strip skips included, and
            // opens at the tapped id.
            GalleryDialog gd = new GalleryDialog(context, images, false, id);
            gd.show();
        }
    }
}
