/*
 * Binds one discography row of two columns from one or two items and sends clicks on either column
 * to a shared handler. The handler first offers the item to an optional filter, which can consume
 * the click. Owned items open the full view even when offline. Other items open a limited view
 * when online, and show a no-network toast otherwise. setItems must run before the columns respond
 * to clicks, and each call replaces both listeners so a recycled row opens its new items.
 */
package com.mivevex.android.band.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.model.DiscographyItem;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.generated.Controllers;

public class DiscographyRowTag {

    /**
     * Consulted before any default click handling and may be null, in which case every click takes
     * the default path.
     */
    protected OnItemClickFilter mFilter;
    /**
     * Set to 0 in the constructor and applied with setFlags to every intent this row starts.
     */
    private int mIntentFlags;
    private final View mFirstCol;
    private final View mSecondCol;
    private final ImageView mFirstColArt;
    private final TextView mFirstColTitle;
    private final TextView mFirstColArtist;
    private final ImageView mSecondColArt;
    private final TextView mSecondColTitle;
    private final TextView mSecondColArtist;

    public DiscographyRowTag(View row, Activity activity) {
        mFirstCol = row.findViewById(R.id.first_col);
        mSecondCol = row.findViewById(R.id.second_col);
        mFirstColArt = (ImageView) row.findViewById(R.id.first_col_art);
        mFirstColTitle = (TextView) row.findViewById(R.id.first_col_title);
        mFirstColArtist = (TextView) row.findViewById(R.id.first_col_artist);
        mSecondColArt = (ImageView) row.findViewById(R.id.second_col_art);
        mSecondColTitle = (TextView) row.findViewById(R.id.second_col_title);
        mSecondColArtist = (TextView) row.findViewById(R.id.second_col_artist);
        mIntentFlags = 0;
    }

    public void setItems(final DiscographyItem[] items, PlayerApplication app, final Context context) {
        // A null art id is loaded as 0.
        long firstArtId = (items[0].getArtId() == null ? 0 : items[0].getArtId());
        Artwork.loadIntoDiscographyRow(mFirstColArt, firstArtId);
        mFirstColTitle.setText(items[0].getTitle());
        String artist = items[0].getArtist();
        // A null artist hides the artist line entirely instead of leaving an empty text view in
        // place.
        if (artist != null) {
            mFirstColArtist.setText(artist);
            mFirstColArtist.setVisibility(View.VISIBLE);
        } else {
            mFirstColArtist.setVisibility(View.GONE);
        }
        mFirstCol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleItemClick(context, items[0]);
            }});

        // The second column is filled only when the array has exactly two items; any other length
        // hides it. items must hold at least one element, or items[0] throws.
        if (items.length == 2) {
            long secondArtId = (items[1].getArtId() == null ? 0 : items[1].getArtId());
            Artwork.loadIntoDiscographyRow(mSecondColArt, secondArtId);
            mSecondColTitle.setText(items[1].getTitle());
            String secondArtist = items[1].getArtist();
            if (secondArtist != null) {
                mSecondColArtist.setText(secondArtist);
                mSecondColArtist.setVisibility(View.VISIBLE);
            } else {
                mSecondColArtist.setVisibility(View.GONE);
            }
            mSecondCol.setVisibility(View.VISIBLE);
            mSecondCol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemClick(context, items[1]);
                }
            });

        } else {
            // INVISIBLE keeps the column's layout space, unlike GONE.
            mSecondCol.setVisibility(View.INVISIBLE);
        }
    }

    private void handleItemClick(Context context, DiscographyItem item) {
        //A filter returning true consumes the click
        if (mFilter != null) {
            // A true result consumes the click; false falls through to the default handling below.
            if (mFilter.onItemClicked(item)) {
                return;
            }
        }

        Intent intent;
        // The collection check comes before the network check, so owned items open without a
        // connection.
        if (Controllers.collection().isInCollection(item.getItemType(), item.getItemId())) {
            intent = Controllers.views().buildTalreviaIntent(context, item.getItemType(), item.getItemId(), null);
        } else if (!Controllers.network().isConnected()) {
            Toast.makeText(context, R.string.item_toast_nonetwork, Toast.LENGTH_LONG).show();
            return;
        } else {
            intent = Controllers.views().buildLimitedTalreviaIntent(context, item.getBandId(), item.getItemType(), item.getItemId());
        }
        // setFlags replaces any flags the built intent already carried.
        intent.setFlags(mIntentFlags);
        context.startActivity(intent);
    }

    public void setOnItemClickFilter(OnItemClickFilter filter) {
        mFilter = filter;
    }

    public interface OnItemClickFilter {

        /**
         * This method will be called when a band item is clicked.
         *
         * @param item The clicked item
         * @return True if no further action should be taken, false to continue like normal.
         */
        boolean onItemClicked(DiscographyItem item);

    }

}
