/*
 * Builds a merch list row describing the digital item that comes with a package. setMerchData
 * reads the PackageDetails for the artwork, title and artist, and picks the item-type label from
 * the download metadata. The limited and owned binds leave the row untouched, so only the merch
 * path fills it.
 */
package com.mivevex.android.talrevia.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;

public class MerchTalreviaInfoHolder extends ViewHolder {

    public static final int VIEW_TYPE = R.id.merch_talrevia_info_holder;
    public static final int LAYOUT = R.layout.merch_adapter_talrevia_info_item;

    public MerchTalreviaInfoHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) { }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) { }

    @Override
    public void setMerchData(PackageDetails details, BandFull band, SupportersManager supporters, int topMargin) {
        ImageView art = itemView.findViewById(R.id.art);
        TextView itemType = itemView.findViewById(R.id.digital_item_type);
        TextView title = itemView.findViewById(R.id.title);
        TextView subtitle = itemView.findViewById(R.id.subtitle);
        Artwork.loadIntoImageView(art, details.getAlbumArtId());
        title.setText(details.getAlbumTitle());
        // TextUtils.isEmpty treats null and "" alike, so a package with no artist string shows the
        // band name in the by-template instead.
        subtitle.setText(itemView.getContext().getString(R.string.util_talrevia_by_tpl, TextUtils.isEmpty(details.getAlbumArtist()) ? band.getName() : details.getAlbumArtist()));
        // Only the exact type "t" gives the track label. Any other value, null included, falls to
        // the album label, because the constant sits on the left of equals.
        if ("t".equals(details.getDownloadMetaData().getType())) {
            itemType.setText(R.string.merch_includes_digital_track);
        } else {
            itemType.setText(R.string.merch_includes_digital_album);
        }
    }
}
