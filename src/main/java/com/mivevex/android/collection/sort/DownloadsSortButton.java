/*
 * Same label button as the collection's, but bound to the downloads sort in ModelController and to
 * its DownloadsSortChangedEvent. Unlike the collection button, setSort updates the label directly
 * on the calling thread, so loadSort and update must run on a thread where view changes are
 * allowed.
 */
package com.mivevex.android.collection.sort;

import android.content.Context;
import android.util.AttributeSet;

import c6.SortButtonBase;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import collection.order.DownloadCollectionSort;

import java.util.Observable;

public class DownloadsSortButton extends SortButtonBase<DownloadCollectionSort> {

    public DownloadsSortButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadsSortButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public DownloadsSortButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void startObservingSort() {
        // Registers with the downloads Observable, and stopObservingSort removes this same
        // observer.
        ModelController.getInstance().getDownloadsSortChanged().addObserver(this);
    }

    @Override
    public void loadSort() {
        setSort(ModelController.getInstance().getDownloadsSort());
    }

    @Override
    public void stopObservingSort() {
        ModelController.getInstance().getDownloadsSortChanged().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        ModelController mc = ModelController.getInstance();

        // Other payloads are ignored. On a downloads event the sort is read again from
        // ModelController rather than taken from data.
        if (data instanceof ModelController.DownloadsSortChangedEvent) {
            setSort(mc.getDownloadsSort());
        }
    }

    @Override
    public void setSort(final DownloadCollectionSort sortOrder) {
        Context context = getContext();
        // The text is left empty when no case matches.
        String sortText = "";
        // sortOrder must be non-null. Downloads have no artist ordering.
        switch (sortOrder) {
            case ALPHABETICAL_TITLE:
                sortText = context.getString(R.string.collection_sort_label_az);
                break;
            case PLAY_COUNT:
                sortText = context.getString(R.string.collection_sort_label_most_played);
                break;
            case PLAY_DATE:
                sortText = context.getString(R.string.collection_sort_label_recently_played);
                break;
            // Download date shares the "latest" label that the collection uses for its added date.
            case DOWNLOAD_DATE:
                sortText = context.getString(R.string.collection_sort_label_latest);
                break;
        }
        sortLabelView.setText(sortText);
        onSortLabelSet(sortText);
    }
}
