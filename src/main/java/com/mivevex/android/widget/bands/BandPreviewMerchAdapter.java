/*
 * Adapter for the band page's horizontal row of merchandise, showing art, a title and the item's
 * type name, and opening a merch screen on click. Art comes from the merch image or, when the
 * merch has none, from the band's discography item that it downloads, so the band must be given at
 * construction. Width and row layout come from BandPreviewHorizontalAdapter.
 */
package com.mivevex.android.widget.bands;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.merch.MerchActivity;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.band.DiscographyItem;
import com.mivevex.android.model.band.MerchographyItem;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.HorizontalListView;

import java.util.List;

public class BandPreviewMerchAdapter extends BandPreviewHorizontalAdapter<MerchographyItem> {

    private final BandFull mBand;

    public BandPreviewMerchAdapter(HorizontalListView view, BandFull band, List<MerchographyItem> merch) {
        super(view, merch);
        mBand = band;
    }

    @Override
    public View getView(MerchographyItem merchData, View view, ViewGroup parent) {
        if (view == null) {
            view = getInflater().inflate(R.layout.band_preview_merch_item,
                parent, false);
        }

        CachedImageView art = (CachedImageView) view.findViewById(R.id.art);

        // An image id of 0 means there is no merch image. In that case the art comes from the
        // first discography item with the same download id and type. If none matches, the art is
        // blanked, so a recycled view drops its old image.
        if (merchData.getImageId() == 0L) {
            // No merch image: use the art of the matching discography item
            art_loop: {
                List<DiscographyItem> items = mBand.getDiscography();
                int nItems = items.size();
                // The first discography item whose id and type equal the merch's download id and
                // type wins; the labelled break then skips the blanking below.
                for (int i = 0; i < nItems; ++i) {
                    DiscographyItem dItem = items.get(i);
                    if (dItem.getItemId() == merchData.getDownloadId() && dItem.getItemType() == merchData.getDownloadType()) {
                        art.setImageCache("ephemeral_art");
                        art.setImageId(dItem.getArtId() != null ? dItem.getArtId() : 0);
                        break art_loop;
                    }
                }
                // Reached only when no discography item matched, leaving the image cache as it
                // was.
                art.setImageId(0);
            }
        } else {
            // Merch images come from the band_photos cache, unlike discography art.
            art.setImageCache("band_photos");
            art.setImageId(merchData.getImageId());
        }


        int itemWidth = getItemWidth();
        ViewGroup.LayoutParams artParams = art.getLayoutParams();
        artParams.width = itemWidth;
        // Merch art is four to three: a width of 300 pixels gives a height of 225, with the cast
        // truncating fractions.
        artParams.height = (int) ((double) itemWidth * 0.75);
        art.setLayoutParams(artParams);


        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

        // Is there a download along with the title?
        if (!TextUtils.isEmpty(merchData.getDownloadTitle()) && merchData.getDownloadType() == 'a') {
            // When the merch carries a download of type 'a' with a title, both titles go into the
            // format string, the download title first.
            String titleWithTalrevia = getContext().getString(R.string.nu_band_merchography_item_with_dl_title,
                                                             merchData.getDownloadTitle(),
                                                             merchData.getTitle());
            title.setText(titleWithTalrevia);
        } else {
            title.setText(merchData.getTitle());
        }

        subtitle.setText(merchData.getTypeName());

        return view;
    }

    @Override
    public Intent onItemClicked(MerchographyItem merchData) {
        PlayerApplication app = (PlayerApplication)getContext().getApplicationContext();

        Intent intent = null;

        // Every click needs the network; offline this shows a toast and returns null, so nothing
        // opens.
        if (!app.network().isConnected()) {
            Toast.makeText(getContext(), R.string.item_toast_nonetwork,
                    Toast.LENGTH_LONG).show();
        } else {
            intent = new Intent(getContext(), MerchActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // MerchActivity receives the merch and band ids under the merch_id and band_id keys.
            intent.putExtra("merch_id", merchData.getId());
            intent.putExtra("band_id", merchData.getBandId());
        }

        return intent;
    }

}
