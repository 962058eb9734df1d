/*
 * Label button for the playlist sort. loadSort and update read getPlaylistSort, registration uses
 * getPlaylistsSortChanged, and only a PlaylistsSortChangedEvent triggers a relabel. setSort runs
 * on the calling thread without post and covers four orders, using the same string resources as
 * the other sort buttons.
 */
package com.mivevex.android.collection.sort;

import android.content.Context;
import android.util.AttributeSet;

import c6.SortButtonBase;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import collection.order.UpdatedCollectionSort;

import java.util.Observable;

public class PlaylistsSortButton extends SortButtonBase<UpdatedCollectionSort> {

    /**
     * The constructors chain down, passing 0 for the style attribute and the style resource.
     */
    public PlaylistsSortButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaylistsSortButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PlaylistsSortButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void startObservingSort() {
        ModelController.getInstance().getPlaylistsSortChanged().addObserver(this);
    }

    @Override
    public void loadSort() {
        setSort(ModelController.getInstance().getPlaylistSort());
    }

    @Override
    public void stopObservingSort() {
        ModelController.getInstance().getPlaylistsSortChanged().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        ModelController mc = ModelController.getInstance();

        // The event payload is used only as a type check, and the order itself comes from
        // ModelController.
        if (data instanceof ModelController.PlaylistsSortChangedEvent) {
            setSort(mc.getPlaylistSort());
        }
    }

    @Override
    public void setSort(final UpdatedCollectionSort sortOrder) {
        Context context = getContext();
        // The text stays empty unless one of the four cases matches.
        String sortText = "";
        // There is no artist ordering for playlists; the latest-changed order takes the "latest"
        // label.
        switch (sortOrder) {
            case PLAY_COUNT:
                sortText = context.getString(R.string.collection_sort_label_most_played);
                break;
            case PLAY_DATE:
                sortText = context.getString(R.string.collection_sort_label_recently_played);
                break;
            case MOD_DATE:
                sortText = context.getString(R.string.collection_sort_label_latest);
                break;
            case ALPHABETICAL_TITLE:
                sortText = context.getString(R.string.collection_sort_label_az);
                break;
        }
        // The label and the hook receive the same string, even when it is empty.
        sortLabelView.setText(sortText);
        onSortLabelSet(sortText);
    }
}
