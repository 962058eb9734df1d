/*
 * Binds one inflated discography row of up to two albums and turns a tap on either column into
 * opening that album. bind fills the first column from items[0] and the second from items[1] when
 * it is present. A tap on either column goes to handleItemClick, which first offers the album to
 * the optional DiscoItemPressListener. Unless that listener returns true, it opens the album from
 * the collection, previews it when online, or shows the offline alert.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import api.Controllers;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.band.data.DiscoItem;
import com.mivevex.shared.platform.Platform;

/**
 * Handles the population and clicking of each row.
 */
public class DiscoRowHolder {
    public final View firstCol;
    public final View secondCol;

    public final ImageView firstArt;
    public final TextView firstTitle;
    public final TextView firstArtist;
    public final ImageView secondArt;
    public final TextView secondTitle;
    public final TextView secondArtist;

    public final int index;

    /**
     * Looks up all column views once; the row layout must contain every id, since the fields are
     * final and used without null checks.
     */
    public DiscoRowHolder(final View row) {
        this.firstCol = row.findViewById(R.id.first_col);
        this.secondCol = row.findViewById(R.id.second_col);

        this.firstArt = (ImageView) row.findViewById(R.id.first_col_art);
        this.firstTitle = (TextView) row.findViewById(R.id.first_col_title);
        this.firstArtist = (TextView) row.findViewById(R.id.first_col_artist);

        this.secondArt = (ImageView) row.findViewById(R.id.second_col_art);
        this.secondTitle = (TextView) row.findViewById(R.id.second_col_title);
        this.secondArtist = (TextView) row.findViewById(R.id.second_col_artist);

        this.index = 0;
    }

    /**
     * The contract that handles exposing click events to the caller
     */
    public interface DiscoItemPressListener {
        // true if consumed
        boolean onItemPressed( DiscoItem clickedItem );
    }

    public DiscoItemPressListener itemPressListener;

    /**
     * Expects one or two items; elements after the second are ignored, and a null art id is passed
     * to the loader as 0.
     */
    public void bind(final DiscoItem[] items) {
        final long firstArtId = items[0].getArtId() == null ? 0 : items[0].getArtId();
        Artwork.loadIntoDiscographyRow(firstArt, firstArtId);
        firstTitle.setText(items[0].getTitle());

        // sets the artist if present, hides and collapses extraneous whitespace if not
        final String artist = items[0].getArtist();
        if(artist != null) {
            firstArtist.setText(artist);
            firstArtist.setVisibility(View.VISIBLE);
        } else {
            firstArtist.setVisibility(View.GONE);
        }

        // The click handlers capture the items array, so binding the row again installs new
        // handlers for the new albums.
        firstCol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleItemClick(v.getContext(), items[0]);
            }
        });

        // Setup the second column

        if (items.length == 2) {
            final long artId = items[1].getArtId() != null ? items[1].getArtId() : 0;
            Artwork.loadIntoDiscographyRow(secondArt, artId);
            secondTitle.setText(items[1].getTitle());
            final String secondArtistName = items[1].getArtist();
            if(secondArtistName != null) {
                secondArtist.setText(secondArtistName);
                secondArtist.setVisibility(View.VISIBLE);
            } else {
                secondArtist.setVisibility(View.GONE);
            }

            // Set visible explicitly, so a row that was earlier bound with one album shows its
            // second column again.
            secondCol.setVisibility(View.VISIBLE);
            secondCol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handleItemClick(v.getContext(), items[1]);
                }
            });
        } else {
            // invisible rather than gone so the first column keeps its width
            secondCol.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The listener is read at click time, so it may be set before or after bind.
     */
    public void setItemPressListener(final DiscoItemPressListener itemPressListener) {
        this.itemPressListener = itemPressListener;
    }

    public final void handleItemClick(final Context context, final DiscoItem item) {
        // Order matters: albums in the collection open directly even offline, only albums outside
        // it need the network for a preview, and an offline tap on such an album shows an alert in
        // the tapped view's context.
        if ( itemPressListener == null || !itemPressListener.onItemPressed( item ) ) {

            if ( Controllers.getCollectionController().isInCollection( item.getItemType(), item.getItemId()) ) {
                TellaTo.getInstance().newTalreviaLauncher( item.getItemType(), item.getItemId() )
                        .launch();
            } else if (Platform.getNetwork().isConnected()) {
                TellaTo.getInstance().newTalreviaPreview(
                        item.getItemType(), item.getItemId(), item.getBandId() )
                        .setTalreviaTitle(item.getTitle())
                        .setTalreviaArtist(item.getArtist())
                        .launch();
            } else {
                Controllers.getViewUtils().showOfflineAlert(context);
            }
        }
    }
}
