package com.mivevex.android.collection.sort;

import android.content.Context;
import android.util.AttributeSet;

import c6.SortButtonBase;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import java.util.Observable;

public class PlaylistsSortButton extends SortButtonBase<ModelController.SortOrder> {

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
        ModelController.getInstance().getPlaylistsSortObservable().addObserver(this);
    }

    @Override
    public void loadSort() {
        setSort(ModelController.getInstance().getPlaylistsSort());
    }

    @Override
    public void stopObservingSort() {
        ModelController.getInstance().getPlaylistsSortObservable().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        ModelController mc = ModelController.getInstance();

        // Only playlist sort changes refresh the label. The current value comes from the
        // controller.
        if (data instanceof ModelController.PlaylistsSortChanged) {
            setSort(mc.getPlaylistsSort());
        }
    }

    /**
     * The text is set synchronously, so this must be called on the UI thread.
     */
    @Override
    public void setSort(final ModelController.SortOrder sortOrder) {
        Context context = getContext();
        String sortText = "";
        // There is no artist ordering for playlists. ALPHABETICAL_ARTIST, DOWNLOAD_DATE and other
        // values without a case leave the label empty.
        switch (sortOrder) {
            case PLAY_COUNT:
                sortText = context.getString(R.string.collection_sort_label_most_played);
                break;
            case PLAY_DATE:
                sortText = context.getString(R.string.collection_sort_label_recently_played);
                break;
            case ADDED_DATE:
                sortText = context.getString(R.string.collection_sort_label_latest);
                break;
            case ALPHABETICAL_TITLE:
                sortText = context.getString(R.string.collection_sort_label_az);
                break;
        }
        sortLabelView.setText(sortText);
        onSortLabelSet(sortText);
    }
}
