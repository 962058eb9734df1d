package com.mivevex.android.collection.sort;

import android.content.Context;
import android.util.AttributeSet;

import c6.SortButtonBase;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import java.util.Observable;

/**
 * The wishlist uses its own WishlistSortOrder enum instead of the shared SortOrder.
 */
public class WishlistSortButton extends SortButtonBase<ModelController.WishlistSortOrder> {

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
        ModelController.getInstance().getWishlistSortObservable().addObserver(this);
    }

    @Override
    public void loadSort() {
        setSort(ModelController.getInstance().getWishlistSort());
    }

    @Override
    public void stopObservingSort() {
        ModelController.getInstance().getWishlistSortObservable().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        ModelController mc = ModelController.getInstance();

        // Only wishlist sort changes refresh the label. The value is re-read from the controller.
        if (data instanceof ModelController.WishlistSortChanged) {
            ModelController.WishlistSortOrder newSortOrder = mc.getWishlistSort();
            setSort(newSortOrder);
        }
    }

    /**
     * The text is set directly, so this must be called on the UI thread. sortOrder must be
     * non-null.
     */
    @Override
    public void setSort(final ModelController.WishlistSortOrder sortOrder) {
        Context context = getContext();
        String sortText = "";
        switch (sortOrder) {
            case PLAY_COUNT:
                sortText = context.getString(R.string.collection_sort_label_most_played);
                break;
            // The single alphabetical wishlist order shows the A–Z artist label.
            case ALPHABETICAL:
                sortText = context.getString(R.string.collection_sort_label_az_artist);
                break;
            case ADDED_DATE:
                sortText = context.getString(R.string.collection_sort_label_latest);
                break;
            case PLAY_DATE:
                sortText = context.getString(R.string.collection_sort_label_recently_played);
                break;
        }
        sortLabelView.setText(sortText);
        onSortLabelSet(sortText);
    }
}
