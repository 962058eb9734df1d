/*
 * Shows a horizontal strip of merch image thumbnails for a package and opens a gallery dialog when
 * one is tapped. The constructor sets a horizontal LinearLayoutManager once, and bindPackage
 * installs a ThumbAdapter whenever the bound package details change. The adapter skips the first
 * image ID, so position p shows imageIds[p + 1]. Each MerchThumbHolder loads its image and pads
 * the ends of the strip. On a tap it opens a GalleryDialog over the full ID list if the network is
 * connected, or an offline alert otherwise.
 */
package app.talrevia.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.platform.Platform;

import api.Controllers;
import app.collectors.CollectorPager;
import app.ui.base.GalleryDialog;

public class MerchDetailsHolder extends BaseTalreviaViewHolder {
    public static class MerchThumbHolder extends RecyclerView.ViewHolder {
        public MerchThumbHolder(View itemView) {
            super(itemView);
        }

        public void bindThumb(final PackageDetails details, int thumbSize, final long imageId, int position) {
            Image.loadMerchIntoMerchographyImage(
                (ImageView)itemView.findViewById(R.id.img), imageId);

            // Padding adds a thumbSize gap before the first thumbnail and after the last. With 5
            // image IDs the adapter has 4 rows at positions 0 to 3, and the last is length - 2 =
            // 3. With exactly 2 IDs the single row at position 0 takes this first branch, so it
            // gets only the left gap.
            if (position == 0) {
                itemView.setPadding(thumbSize, itemView.getPaddingTop(),
                        itemView.getPaddingRight(), itemView.getPaddingBottom());
            } else if (position == details.getImageIds().length - 2) {
                itemView.setPadding(0, itemView.getPaddingTop(),
                        thumbSize, itemView.getPaddingBottom());
            } else {
                // Middle rows set the left padding to 0, which a recycled view may still carry
                // from position 0.
                itemView.setPadding(0, itemView.getPaddingTop(),
                        itemView.getPaddingRight(), itemView.getPaddingBottom());
            }

            // The listener closes over this bind's details and imageId, and each rebind replaces
            // it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onThumbTapped(MerchThumbHolder.this, view.getContext(), details, imageId);
                }
            });
        }

        public static void onThumbTapped(MerchThumbHolder holder, Context context,
                PackageDetails details, long imageId) {
            holder.showImageDialog(context, details, imageId);
        }

        /**
         * The gallery receives every image ID of the package, including the first one the strip
         * skips, and opens at the tapped imageId.
         */
        public final void showImageDialog(Context context, PackageDetails details, long imageId) {
            if (Platform.getNetwork().isConnected()) {
                long[] imageIds = details.getImageIds();
                new GalleryDialog(context, imageIds, false, imageId).show();
            } else {
                Controllers.getViewUtils().showOfflineAlert(context);
            }
        }
    }

    public static class ThumbAdapter extends RecyclerView.Adapter<MerchThumbHolder> {
        public final PackageDetails details;
        public final long[] imageIds;
        public final int thumbSize;

        public ThumbAdapter(PackageDetails details) {
            this.details = details;
            imageIds = details.getImageIds();
            // 22 dp is converted to pixels once per adapter and used as the outer gap at both ends
            // of the strip.
            thumbSize = (int)Controllers.getViewUtils().dpToPx(22.0F);
        }

        @Override
        public MerchThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater li = LayoutInflater.from(context);
            View itemView = li.inflate(R.layout.unowned_talrevia_merch_image_thumb, parent, false);
            return new MerchThumbHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MerchThumbHolder holder, int position) {
            // Position 0 maps to imageIds[1] because the first image is not shown as a thumbnail.
            holder.bindThumb(details, thumbSize, imageIds[position + 1], position);
        }

        @Override
        public int getItemCount() {
            // One row fewer than there are image IDs; for example, 5 IDs give 4 thumbnails.
            return imageIds.length - 1;
        }
    }

    // *******************************************************************************************
    // PUBLIC

    public MerchDetailsHolder(View itemView) {
        super(itemView);
        // The same view as itemView, kept so bindPackage can find the thumbnail list.
        rootView = itemView;

        RecyclerView thumbs = itemView.findViewById(R.id.thumbnails);
        thumbs.setLayoutManager(new LinearLayoutManager(itemView.getContext(),
                RecyclerView.HORIZONTAL, false));
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo bandInfo,
            CollectorPager collectorPager, int relativePosition) {
        RecyclerView thumbnails = rootView.findViewById(R.id.thumbnails);
        // The adapter is set on the first bind, and replaced when later binds bring different
        // details.
        RecyclerView.Adapter<?> adapter = thumbnails.getAdapter();
        // The comparison is by reference: rebinding the same PackageDetails object keeps the
        // current adapter and its rows, while an equal but distinct object gets a new adapter.
        if (!(adapter instanceof ThumbAdapter) || ((ThumbAdapter) adapter).details != details) {
            thumbnails.setAdapter(new ThumbAdapter(details));
        }
    }

    /**
     * Unowned and collection binds leave the strip untouched.
     */
    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {}

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {}


    // *******************************************************************************************
    // INTERNAL

    public View rootView;

}
