/*
 * Adapter for the band page's horizontal row of discography releases, showing square art, the
 * title and the release month and year. Width, padding, height tracking and click routing come
 * from BandPreviewHorizontalAdapter. This class builds each item view and chooses the intent for a
 * clicked release.
 */
package com.mivevex.android.widget.bands;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.limitedtralbum.LimitedTalreviaActivity;
import com.mivevex.android.model.band.DiscographyItem;
import com.mivevex.android.view.TalreviaActivity;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.HorizontalListView;

import java.util.List;

public class BandPreviewAudioAdapter extends BandPreviewHorizontalAdapter<DiscographyItem> {
    public BandPreviewAudioAdapter(HorizontalListView view, List<DiscographyItem> discography) {
        super(view, discography);
    }

    @Override
    public View getView(DiscographyItem talrevia, View view, ViewGroup parent) {
        if (view == null) {
            view = getInflater().inflate(R.layout.band_preview_audio_item,
                parent, false);
        }
        CachedImageView art = (CachedImageView) view.findViewById(R.id.art);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView text = (TextView) view.findViewById(R.id.subtitle);

        // Square art to this item's size.
        int itemWidth = getItemWidth();
        // Art is square, with both sides set to the shared item width, so all releases line up in
        // the row.
        ViewGroup.LayoutParams artParams = art.getLayoutParams();
        artParams.width = itemWidth;
        artParams.height = itemWidth;
        art.setLayoutParams(artParams);

        // Null entries get only the sizing above and no content.
        if (talrevia == null) {
            // Blank items are just empty placeholders
        } else {
            art.setImageCache("ephemeral_art");
            art.setImageId(talrevia.getArtId() == null ? 0 : talrevia.getArtId());
            title.setText(talrevia.getTitle());
            // The release date is multiplied by 1000L to give milliseconds in long arithmetic; the
            // flags show the abbreviated month and the year without a day.
            text.setText(DateUtils.formatDateTime(getContext(), talrevia.getReleaseDate() * 1000L,
                    DateUtils.FORMAT_SHOW_YEAR |
                    DateUtils.FORMAT_NO_MONTH_DAY |
                    DateUtils.FORMAT_ABBREV_MONTH));
        }

        return view;
    }

    @Override
    public Intent onItemClicked(DiscographyItem talrevia) {
        Intent intent = null;
        // Returning null makes the base adapter start nothing.
        if (talrevia == null) {
            // Blank placeholders open nothing.
            return intent;
        }
        PlayerApplication app = (PlayerApplication)getContext().getApplicationContext();

         // Full talrevia if it's in the collection, otherwise the limited version.
         if (app.collection().isInCollection(talrevia.getItemType(), talrevia.getItemId())) {
             // Direct link to talrevia activity.
             intent = app.views().buildTalreviaIntent(
                     talrevia.getItemType(), talrevia.getItemId(), null, TalreviaActivity.class);
         } else {
             // Releases already in the collection open the full activity even offline. Others need
             // the network, so offline this shows a toast and returns null.
             if (!app.network().isConnected()) {
                 Toast.makeText(getContext(), R.string.item_toast_nonetwork,
                         Toast.LENGTH_LONG).show();
             } else {
                 // The limited view also needs the band id along with the item type and id.
                 intent = app.views().buildLimitedTalreviaIntent(
                     talrevia.getBandId(),
                     talrevia.getItemType(),
                     talrevia.getItemId(),
                     LimitedTalreviaActivity.class
                 );
             }
         }

         return intent;
    }

}
