/*
 * Label button for the wishlist sort, kept in step with ModelController through
 * getWishlistSortChanged. It follows the same load, observe and relabel cycle as the other sort
 * buttons. It has three orders (artist, title and added date), and it sets the label on the
 * calling thread.
 */
package com.mivevex.android.collection.sort;

import android.content.Context;
import android.util.AttributeSet;

import c6.SortButtonBase;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import collection.order.AddedCollectionSort;

import java.util.Observable;

/**
 * The wishlist uses its own AddedCollectionSort order instead of the collection's.
 */
public class WishlistSortButton extends SortButtonBase<AddedCollectionSort> {

    public WishlistSortButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WishlistSortButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public WishlistSortButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void startObservingSort() {
        // This must be matched by stopObservingSort, which removes this same observer.
        ModelController.getInstance().getWishlistSortChanged().addObserver(this);
    }

    @Override
    public void loadSort() {
        setSort(ModelController.getInstance().getWishlistSort());
    }

    @Override
    public void stopObservingSort() {
        ModelController.getInstance().getWishlistSortChanged().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        ModelController mc = ModelController.getInstance();

        if (data instanceof ModelController.WishlistSortChangedEvent) {
            // The new order is read again from ModelController, and data is used only to check the
            // event type.
            AddedCollectionSort newSortOrder = mc.getWishlistSort();
            setSort(newSortOrder);
        }
    }

    @Override
    public void setSort(final AddedCollectionSort sortOrder) {
        Context context = getContext();
        // There are no play-count or play-date cases here, and the text stays empty unless one of
        // the three cases matches.
        String sortText = "";
        switch (sortOrder) {
            case ALPHABETICAL_ARTIST:
                sortText = context.getString(R.string.collection_sort_label_az_artist);
                break;
            case ALPHABETICAL_TITLE:
                sortText = context.getString(R.string.collection_sort_label_az);
                break;
            case ADDED_DATE:
                sortText = context.getString(R.string.collection_sort_label_latest);
                break;
        }
        // The label and onSortLabelSet receive the same string.
        sortLabelView.setText(sortText);
        onSortLabelSet(sortText);
    }
}
