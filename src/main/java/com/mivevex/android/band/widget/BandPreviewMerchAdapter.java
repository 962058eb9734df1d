/*
 * Shows a band's merchandise in a horizontal list, with each item bound through a MerchHolder that
 * fills in art, title, badges and stock state. The art comes either from the merch image or, for
 * download-only items, from the band's discography. Every holder sizes its art from the adapter's
 * item width. A click on an item builds a view intent for RootActivity only when a context exists
 * and the network is connected, and returns null otherwise.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.DiscographyItem;
import com.mivevex.android.band.model.MerchographyItem;
import com.mivevex.android.controller.NavController;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.root.RootActivity;
import com.mivevex.generated.Controllers;

import java.util.List;

public class BandPreviewMerchAdapter extends BandPreviewHorizontalAdapter<MerchographyItem> {

    /**
     * Kept so each bind can search this band's discography for art when an item has no image of
     * its own.
     */
    private final BandFull mBand;

    public BandPreviewMerchAdapter(RecyclerView parent, BandFull band, List<MerchographyItem> items) {
        super(parent, items);
        mBand = band;
    }

    /**
     * The cast holds because this adapter's onCreateViewHolder creates only MerchHolder instances.
     */
    public void onBindViewHolder(ItemHolder holder, int position, List<MerchographyItem> items) {
        ( (MerchHolder) holder ).update(mBand, items.get(position));
    }

    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // The width is passed once at creation, so every holder sizes its art the same way.
        return new MerchHolder(inf.inflate(R.layout.band_preview_merch_item, parent, false), getItemWidth());
    }

    @Override
    public Intent onItemClicked(MerchographyItem item) {
        // Stays null when the context is gone or the network check fails, so the caller gets no
        // intent in those cases.
        Intent i = null;
        Context context = getContext();
        if (context != null) {
            if (!Controllers.network().isConnected()) {
                Toast.makeText(getContext(), R.string.item_toast_nonetwork, Toast.LENGTH_LONG).show();
            } else {
                i = new Intent(context, RootActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                // These extras, a "merch" datatype plus the merch and band ids, are what the
                // launched RootActivity receives along with ACTION_VIEW.
                i.putExtra(NavController.DATATYPE_KEY, "merch");
                i.putExtra("merch_id", item.getId());
                i.putExtra("band_id", item.getBandId());
            }
        }
        return i;
    }

    private static class MerchHolder extends ItemHolder {


        private final int mItemWidth;

        MerchHolder(View itemView, int itemWidth) {
            super(itemView);
            mItemWidth = itemWidth;
        }

        public void update(BandFull band, MerchographyItem item) {
            ImageView img = (ImageView) itemView.findViewById(R.id.art);
            // If no discography item matches the download's id and type, the view is left empty.
            if (item.getImageId() == 0) {
                // The art is cleared first so a recycled view doesn't keep the previous item's
                // art.
                img.setImageDrawable(null);
                //Download-only, art is provided by the first matching discography item
                List<DiscographyItem> dItems = band.getDiscography();
                int len = dItems.size();
                for (int i = 0; i < len; i++) {
                    DiscographyItem dItem = dItems.get(i);
                    if (dItem.getItemId() == item.getDownloadId() && dItem.getItemType() == item.getDownloadType()) {
                        // A null art id is passed as 0.
                        Artwork.loadIntoDiscographyRow(img, dItem.getArtId() == null ? 0 : dItem.getArtId());
                        break;
                    }
                }
            } else {
                Image.loadMerchIntoMerchographyImage(img, item.getImageId());
            }

            //Size the art to the adapter's item width
            ViewGroup.LayoutParams params = img.getLayoutParams();
            params.width = mItemWidth;
            // The height is derived from the width, for example a width of 400 gives 300, and a
            // width of 401 gives 300.75, which the cast truncates to 300.
            params.height = (int)(mItemWidth * 0.75); //4:3 aspect ratio
            img.setLayoutParams(params);


            TextView title = (TextView)itemView.findViewById(R.id.title);
            TextView subtitle = (TextView)itemView.findViewById(R.id.subtitle);
            View exclusive = itemView.findViewById(R.id.exclusive_badge);

            // The combined title is used only when a download title exists and the download type
            // is 'a'; any other type uses the plain item title.
            if (!TextUtils.isEmpty(item.getDownloadTitle()) && item.getDownloadType() == 'a') {
                title.setText(itemView.getContext().getString(R.string.nu_band_merchography_item_with_dl_title, item.getDownloadTitle(), item.getTitle()));
            } else {
                title.setText(item.getTitle());
            }

            // Visibility is set in both directions on every bind because holders are recycled
            // between items.
            exclusive.setVisibility(item.isSubscriberOnly() ? View.VISIBLE : View.GONE);

            TextView outOfStock = (TextView)itemView.findViewById(R.id.out_of_stock_warning);
            outOfStock.setVisibility(item.isInStock() ? View.GONE : View.VISIBLE);

            subtitle.setText(item.getTypeName());
        }
    }
}
