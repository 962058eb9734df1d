/*
 * Inflates a row with shuffle, search and sort buttons for one collection tab and sets their
 * accessibility descriptions. A tab name can come from a layout attribute, in which case the
 * constructor populates the row at once. Otherwise populate must be called before
 * setClickListeners, because the button fields are only filled by populate.
 */
package com.mivevex.android.collection.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import app.resources.StyleableIds;

import player.queue.SourceTrackQueue;

public class PlayAllSortControls extends ConstraintLayout {

    public ImageView shuffleButton;
    public ImageView searchButton;
    public ImageView sortButton;

    public PlayAllSortControls(@NonNull Context context) {
        this(context, null);
    }

    public PlayAllSortControls(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayAllSortControls(
            @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PlayAllSortControls(
            @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableIds.attrSet150, defStyleAttr, 0);
        // Attribute index 0 of the styleable set holds the tab name, which fromString turns into a
        // tab or into null.
        String tabString = a.getString(0);
        a.recycle();

        CollectionSortSheet.CollectionTab tab = CollectionSortSheet.CollectionTab.fromString(tabString);
        // With no recognised tab, the buttons stay null until populate is called directly.
        if (tab != null) {
            populate(context, tab);
        }
    }

    public void setClickListeners(
            OnClickListener shuffleClickListener,
            OnClickListener searchClickListener,
            OnClickListener sortClickListener
    ) {
        // Each button field must already be set by populate, or these calls throw a
        // NullPointerException.
        shuffleButton.setOnClickListener(shuffleClickListener);
        searchButton.setOnClickListener(searchClickListener);
        sortButton.setOnClickListener(sortClickListener);
    }

    public void populate(Context context, CollectionSortSheet.CollectionTab tab) {
        // Clear any existing children and re-add
        removeAllViews();
        // With this view as the root, inflate attaches the layout to it and returns this view, so
        // the lookups below search the new children.
        View root = LayoutInflater.from(context).inflate(R.layout.play_all_sort_controls, this);

        shuffleButton = root.findViewById(R.id.shuffle);

        // The wishlist has no shuffle, so the button is hidden and its description cleared so it
        // is not announced.
        if (tab == CollectionSortSheet.CollectionTab.WISHLIST) {
            shuffleButton.setVisibility(View.GONE);
            shuffleButton.setContentDescription("");
        } else {
            shuffleButton.setVisibility(View.VISIBLE);

            // The track count depends on the tab: downloads and playlists load their source
            // queues, and any other tab, in practice the collection, counts the model's collection
            // tracks.
            int tracksForShuffle;
            if (tab == CollectionSortSheet.CollectionTab.DOWNLOADS) {
                tracksForShuffle = SourceTrackQueue.loadSourceTracks(SourceTrackQueue.Source.DOWNLOADS).size();
            } else if (tab == CollectionSortSheet.CollectionTab.PLAYLISTS) {
                tracksForShuffle = SourceTrackQueue.loadSourceTracks(SourceTrackQueue.Source.PLAYLISTS).size();
            } else {
                // Collection is default
                tracksForShuffle = ModelController.getInstance().getCollectionTracks().size();
            }

            String contentDescription;
            // Zero, one and many tracks use separate strings; only the plural string gets the
            // count, so 12 tracks produce the multi string formatted with 12.
            if (tracksForShuffle == 0) {
                contentDescription = String.format(context.getString(R.string.collection_content_desc_shuffle_none));
            } else if (tracksForShuffle == 1) {
                contentDescription = String.format(context.getString(R.string.collection_content_desc_shuffle_single));
            } else {
                contentDescription = String.format(context.getString(R.string.collection_content_desc_shuffle_multi), tracksForShuffle);
            }

            shuffleButton.setContentDescription(contentDescription);
        }

        searchButton = root.findViewById(R.id.search);
        // The tab enum itself is the format argument for the search and sort descriptions.
        searchButton.setContentDescription(String.format(context.getString(R.string.collection_content_desc_search), tab));

        sortButton = root.findViewById(R.id.sort);
        sortButton.setContentDescription(String.format(context.getString(R.string.collection_content_desc_sort), tab));
    }
}
