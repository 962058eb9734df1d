/*
 * Merch-strip adapter that shows each merch item with 4:3 art, a title, its type name, and
 * exclusive and out-of-stock markers when they apply. It keeps the band so an item without its own
 * image can borrow the art of the matching album in the band's discography. Taps not consumed by
 * the press listener open the item by its band id and merch id.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.band.data.DiscoItem;
import com.mivevex.tellato.band.data.MerchItem;

import java.util.List;
import java.util.Objects;

public class MerchAdapter extends BandPreviewAdapter<MerchItem> {
    /**
     * Used only for the discography lookup when a merch item has no image id of its own.
     */
    public final BandInfo bandInfo;
    public MerchAdapter(final RecyclerView recycler, final BandInfo bandInfo, final List<MerchItem> data) {
        super(recycler, data);
        this.bandInfo = bandInfo;
    }

    @Override
    public void bindItem(final BandPreviewViewHolder holder, final int position, final List<MerchItem> data) {
        ((MerchViewHolder) holder).bind(bandInfo, data.get(position));

    }

    @Override
    public BandPreviewViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new MerchViewHolder(inflater.inflate(R.layout.band_preview_merch_item, parent, false), getItemWidth());
    }

    @Override
    public void onItemClicked(final MerchItem item) {
        TellaTo.getInstance().openMerch(item.getBandId(), item.getId());
    }

    public static class MerchViewHolder extends BandPreviewViewHolder {
        public final int artSize;
        public MerchViewHolder(final View itemView, final int artSize) {
            super(itemView);
            this.artSize = artSize;
        }

        public void bind(final BandInfo band, final MerchItem item) {
            // art...
            final ImageView art = (ImageView) itemView.findViewById(R.id.art);
            // Art source order: the merch image id when present; otherwise the art of the first
            // album whose item id and type equal the merch item's download id and type; otherwise
            // the merch image loader is called with 0, as it also is when the matched album has no
            // art id.
            if(item.getImageID() == null) {
                //try to get the corresponding art
                List<DiscoItem> discography = band.getDiscography();
                boolean matched = false;
                for(int i = 0, discographySize = discography.size(); i < discographySize; i++) {
                    DiscoItem discoItem = discography.get(i);
                    if(discoItem.getItemId() == item.getDownloadId() && Objects.equals(discoItem.getItemType(), item.getDownloadType())) {
                        //try to show the art of the album
                        if(discoItem.getArtId() == null) {
                            Image.loadMerchIntoMerchographyImage(art, 0);
                        } else {
                            Artwork.loadIntoDiscographyRow(art, discoItem.getArtId());
                        }
                        matched = true;
                        break;
                    }
                }
                if(!matched) {
                    Image.loadMerchIntoMerchographyImage(art, 0);
                }
            } else {
                Image.loadMerchIntoMerchographyImage(art, item.getImageID());
            }
            final ViewGroup.LayoutParams vlp = art.getLayoutParams();
            vlp.width = artSize;
            // The width follows the column width and the height is three quarters of it,
            // truncated; a 344px column gives 258px.
            vlp.height = (int) (artSize * .75);
            art.setLayoutParams(vlp);
            // text elements
            final TextView title = (TextView) itemView.findViewById(R.id.title);
            final TextView subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            //bonus elements
            final View exclusiveBadge = itemView.findViewById(R.id.exclusive_badge);

            // The title is built from the formatted string holding both the download title and the
            // item title only when the download title is non-empty and the download type is "a";
            // otherwise the plain item title is shown.
            if ( !TextUtils.isEmpty( item.getDownloadTitle() ) && item.getDownloadType().equals("a") ) {
                final Context ctx = itemView.getContext();
                title.setText( ctx.getString(R.string.nu_band_merchography_item_with_dl_title, item.getDownloadTitle(), item.getTitle() ) );
            } else {
                title.setText( item.getTitle() );
            }
            // Visibility is set both ways on every bind, so a recycled cell never keeps a badge or
            // warning from its previous item.
            exclusiveBadge.setVisibility(item.isSubscriberOnly() ? View.VISIBLE : View.GONE);


            final TextView outOfStockWarning = itemView.findViewById(R.id.out_of_stock_warning);
            outOfStockWarning.setVisibility(item.isInStock() ? View.GONE : View.VISIBLE);
            subtitle.setText( item.getTypeName() );
        }
    }
}
