/*
 * Music-strip adapter that shows each album as square art sized to the shared column width, with
 * its title and its release month and year. Taps not consumed by the press listener reach
 * onItemClicked. It opens an album that is in the collection, previews one that is not while
 * online, with the referrer from getBandMiniProfileSource, and otherwise shows the offline alert.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.stats.ReferrerSources;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.band.data.DiscoItem;
import com.mivevex.shared.platform.Platform;

import java.util.List;

public class DiscographyAdapter extends BandPreviewAdapter<DiscoItem> {
    public DiscographyAdapter(final RecyclerView recycler, final List<DiscoItem> data) {
        super(recycler, data);
    }

    /**
     * Holders here always come from onCreateViewHolder, so the cast to DiscographyViewHolder
     * holds.
     */
    @Override
    public void bindItem(final BandPreviewViewHolder holder, final int position, final List<DiscoItem> data) {
        ((DiscographyViewHolder) holder).bind(data.get(position));
    }

    @Override
    public BandPreviewViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passes the computed column width as the art size, so the art matches the width the base
        // class uses for padding and height measurement.
        return new DiscographyViewHolder(inflater.inflate(R.layout.band_preview_audio_item, parent, false), getItemWidth());
    }

    @Override
    public void onItemClicked(final DiscoItem album) {
        final Context ctx = getContext();
        // The base adapter holds the context weakly; once it is gone, the click is dropped.
        if (ctx == null) {
            return;
        }
        if (Controllers.getCollectionController().isInCollection(album.getItemType(), album.getItemId())) {
            TellaTo.getInstance().newTalreviaLauncher(album.getItemType(), album.getItemId()).launch();
        } else if (Platform.getNetwork().isConnected()) {
            TellaTo.getInstance().newTalreviaPreview(album.getItemType(), album.getItemId(), album.getBandId())
                    .setTalreviaTitle(album.getTitle())
                    .setTalreviaArtist(album.getArtist())
                    .setReferrer(ReferrerSources.getBandMiniProfileSource())
                    .launch();
        } else {
            Controllers.getViewUtils().showOfflineAlert(ctx);
        }
    }


    public static class DiscographyViewHolder extends BandPreviewViewHolder {
        public final int artSize;

        public DiscographyViewHolder(final View itemView, final int artSize) {
            super(itemView);
            this.artSize = artSize;
        }

        public void bind(final DiscoItem disco) {
            final ImageView art = (ImageView) itemView.findViewById(R.id.art);
            final TextView title = (TextView) itemView.findViewById(R.id.title);
            final TextView subtitle = (TextView) itemView.findViewById(R.id.subtitle);

            // square art sized to the item width
            final ViewGroup.LayoutParams vlp = art.getLayoutParams();
            // Sizing comes before the null check, so even a cell with no album keeps its square
            // footprint.
            vlp.width = vlp.height = artSize;
            art.setLayoutParams(vlp);
            if (disco == null) {
                return;
            }

            Artwork.loadIntoImageView(art, disco.getArtId() == null ? 0 : disco.getArtId());
            title.setText(disco.getTitle());
            // show month and year
            final long releaseDateSeconds = Utils.toUnixSeconds(disco.getReleaseDate());
            final long releaseMilliseconds = releaseDateSeconds * 1000;

            final String date = DateUtils.formatDateTime(itemView.getContext(), releaseMilliseconds,
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_UTC | DateUtils.FORMAT_ABBREV_MONTH);
            subtitle.setText(date);
        }
    }
}
