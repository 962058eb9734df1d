/*
 * Shows an unowned talrevia's package art as a horizontal strip. bindMerchImages installs a new
 * MerchImageAdapter on each bind; the adapter takes its image IDs from the details, creates one
 * MerchImageHolder per thumb and hands every thumb the same click listener. bindImage tags each
 * thumb's ImageView with its image ID, and the click handler reads that tag back to open the
 * purchase screen for the tapped image, or opens login when streaming is not full.
 */
package app.talrevia.holders;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.purchasing.PurchaseInfoActivity;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import api.Controllers;
import app.ui.common.TrackingActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Horizontal strip of merch images for an unowned talrevia.
 */
public class MerchImagesHolder extends RecyclerView.ViewHolder {
    public RecyclerView recyclerView;

    public MerchImagesHolder(View itemView) {
        super(itemView);

        recyclerView = (RecyclerView) itemView.findViewById(R.id.merch_images);

        // The strip scrolls horizontally and is not reversed, so the first image is on the left.
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    public void bindMerchImages(final UnownedTalreviaDetails details, final boolean isFullStreaming) {
        // A new adapter on every bind replaces the previous one, so the thumbs always come from
        // the latest details.
        recyclerView.setAdapter(new MerchImageAdapter(details, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without full streaming, tapping any thumb opens login instead of a purchase
                // screen.
                if (!isFullStreaming) {
                    com.mivevex.android.TellaTo.getInstance().openLogin();
                } else {
                    // v is the thumb's root view, since MerchImageHolder sets the listener on its
                    // itemView, so this finds the ImageView that bindImage tagged.
                    View imagesView = v.findViewById(R.id.img);
                    // The cast requires the list to sit in a TrackingActivity context; that
                    // activity's referrer and the tapped image's key tag both go into the purchase
                    // intent.
                    TrackingActivity trackingActivity = (TrackingActivity) v.getContext();
                    String referrer = trackingActivity.getReferrerValue();
                    Intent purchaseIntent = PurchaseInfoActivity.createIntent(trackingActivity, new PurchaseInfoActivity.AlbumPurchasable(details), referrer, (Long) imagesView.getTag(R.id.item_tag_image_key));
                    trackingActivity.startActivity(purchaseIntent);
                }
            }
        }));
    }

    public static class MerchImageAdapter extends RecyclerView.Adapter<MerchImageHolder> {
        /**
         * Holds the list returned by getPackageArt at construction; getItemCount and getItemId
         * both index into it.
         */
        public final List<Long> imageIds;
        /**
         * onCreateViewHolder passes along whatever get() returns.
         */
        public final WeakReference<View.OnClickListener> clickListenerRef;
        // Keeps the listener reachable for as long as the adapter lives.
        private final View.OnClickListener clickListener;
        public final int thumbSpacing;

        public MerchImageAdapter(UnownedTalreviaDetails talreviaDetails, View.OnClickListener clickListener) {
            super();

            imageIds = talreviaDetails.getPackageArt();
            // 22dp converted to pixels; it becomes the outer padding on the first and last thumbs
            // only.
            thumbSpacing = (int) Controllers.getViewUtils().dpToPx(22);
            clickListenerRef = new WeakReference<>(clickListener);
            this.clickListener = clickListener;
        }

        @Override
        public MerchImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            // Every thumb receives the same listener object, so a tap on any thumb runs the same
            // handler.
            return new MerchImageHolder(layoutInflater.inflate(R.layout.unowned_talrevia_merch_image_thumb, parent, false), thumbSpacing, clickListenerRef.get());
        }

        @Override
        public void onBindViewHolder(MerchImageHolder holder, int position) {
            // getItemId returns the image ID itself, which is what bindImage receives as imageID.
            holder.bindImage(position, getItemCount(), getItemId(position));
        }

        @Override
        public int getItemCount() {
            return imageIds.size();
        }

        /**
         * Returns the stored image ID for the position rather than a row number, which is what
         * bindImage loads and tags.
         */
        @Override
        public long getItemId(int position) {
            return imageIds.get(position);
        }
    }

    public static class MerchImageHolder extends RecyclerView.ViewHolder {
        public final int imageSpacing;

        public MerchImageHolder(View itemView, int imageSpacing, View.OnClickListener clickListener) {
            super(itemView);

            itemView.setOnClickListener(clickListener);
            this.imageSpacing = imageSpacing;
        }

        public void bindImage(int index, int itemCount, long imageID) {
            ImageView imageView = (ImageView) itemView.findViewById(R.id.img);
            // Both tags hold the same ID; the purchase click handler reads item_tag_image_key.
            imageView.setTag(R.id.item_tag_image_id, imageID);
            imageView.setTag(R.id.item_tag_image_key, imageID);

            Image.loadMerchIntoMerchographyImage(imageView, imageID);

            // With three images, index 0 gets left padding, index 2 gets right padding and index 1
            // gets none, so spacing appears only at the strip's ends; a single image matches index
            // 0 and gets left padding only.
            if (index == 0) {
                itemView.setPadding(imageSpacing, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            } else if (index == itemCount - 1) {
                itemView.setPadding(0, itemView.getPaddingTop(), imageSpacing, itemView.getPaddingBottom());
            } else {
                // Middle thumbs are reset to zero because a recycled holder may still carry end
                // padding from an earlier position.
                itemView.setPadding(0, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            }
        }
    }
}
