/*
 * Sort label for the collection that follows the collection sort held by ModelController. loadSort
 * shows the current order. startObservingSort registers the button with the sort-changed
 * Observable, so update relabels it on each CollectionSortChangedEvent. stopObservingSort removes
 * it again, and each start should be matched by a stop so the shared Observable does not keep the
 * button. setSort maps each order to a string resource.
 */
package com.mivevex.android.collection.sort;

import android.content.Context;
import android.util.AttributeSet;

import c6.SortButtonBase;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import collection.order.CollectionSort;

import java.util.Observable;

/*
    This class initializes and loads up it's own sort state
 */
public class CollectionSortButton extends SortButtonBase<CollectionSort> {

    /**
     * The shorter constructors chain down, passing 0 for the default style attribute and the style
     * resource.
     */
    public CollectionSortButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollectionSortButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public CollectionSortButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void startObservingSort() {
        ModelController.getInstance().getCollectionSortChanged().addObserver(this);
    }

    @Override
    public void loadSort() {
        setSort(ModelController.getInstance().getCollectionSort());
    }

    @Override
    public void stopObservingSort() {
        ModelController.getInstance().getCollectionSortChanged().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        ModelController mc = ModelController.getInstance();

        // Notifications with any other payload leave the label unchanged.
        if (data instanceof ModelController.CollectionSortChangedEvent) {
            setSort(mc.getCollectionSort());
        }
    }

    @Override
    public void setSort(final CollectionSort sortOrder) {
        // The label is set inside post, so it runs later on the view's UI thread even when the
        // Observable notifies from another thread. The strings are looked up at that later time.
        post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                // The text stays empty if the order matches none of the five cases.
                String sortText = "";
                switch (sortOrder) {
                    case ALPHABETICAL_ARTIST:
                        sortText = context.getString(R.string.collection_sort_label_az_artist);
                        break;
                    case ALPHABETICAL_TITLE:
                        sortText = context.getString(R.string.collection_sort_label_az);
                        break;
                    case PLAY_COUNT:
                        sortText = context.getString(R.string.collection_sort_label_most_played);
                        break;
                    case PLAY_DATE:
                        sortText = context.getString(R.string.collection_sort_label_recently_played);
                        break;
                    case ADDED_DATE:
                        sortText = context.getString(R.string.collection_sort_label_latest);
                        break;
                }
                sortLabelView.setText(sortText);
                // The base-class hook receives the same text that was just shown.
                onSortLabelSet(sortText);
            }
        });
    }
}
