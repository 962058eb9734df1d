/*
 * Shows a merch item's first image large and opens a gallery of all its images when tapped. Only
 * setMerchData binds anything; the other binds leave the row as inflated.
 */
package com.mivevex.android.talrevia.view;

import android.content.Context;
import android.view.View;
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

/**
 * Holds a row with a big main image for a merch item.
 */

public class MerchBigImageHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.merch_adapter_big_image_item;
    public static final int VIEW_TYPE = R.id.merch_big_image_item_holder;

    public MerchBigImageHolder(View in) {
        super(in);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // No-op
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // No-op
    }

    @Override
    public void setMerchData(final PackageDetails deets, BandFull band, SupportersManager supportersManager, int position) {
        //set art
        ImageView img = (ImageView) itemView.findViewById(R.id.art);
        // Needs at least one image id; an empty array throws here.
        Image.loadMerchIntoTalreviaImage(img, deets.getImageIds()[0]);

        //for the imageGallery click handler
        itemView.findViewById(R.id.art).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context c = view.getContext();

                //show the image gallery for it
                showGalleryDialog(c, deets, deets.getImageIds()[0]);
            }
        });
    }

    private void showGalleryDialog(Context context, PackageDetails deets, long startId) {
        long[] ids = deets.getImageIds();
        // The gallery receives every image id of the item and starts on startId, which the tap
        // handler passes as the first id.
        GalleryDialog dialog = new GalleryDialog(context,
                ids,
                false,
                startId);
        dialog.show();
    }
}
