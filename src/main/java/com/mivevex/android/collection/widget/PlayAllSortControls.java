/*
 * Builds the play-all and sort row for one of four lists, chosen by a type string from the view's
 * XML attributes. configure() clears the view, inflates the layout matching the type, counts that
 * list's items through ModelController, and finds the play-all button and sort menu in the new
 * layout. It then gives the button a spoken description that includes the item count.
 * setClickListeners() and hidePlayAll() act on the views found by the latest configure().
 */
package com.mivevex.android.collection.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import sorting.SortButtonBase;
import styles.Styleables;

public class PlayAllSortControls extends ConstraintLayout {

    public View view;

    public PlayAllButton playAllButton;
    public SortButtonBase sortMenu;

    //region Setup

    public PlayAllSortControls(Context context) {
        this(context, null);
    }

    public PlayAllSortControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayAllSortControls(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PlayAllSortControls(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);

        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.PlayAllSortControls, defStyle, 0);
        // Attribute index 0 holds the type; when it is absent the string is null, and configure()
        // falls back to the collection layout.
        final String type = a.getString(0);
        a.recycle();

        configure(context, type);
    }

    public void configure(Context context, String type) {
        // Clearing first lets configure() be called again with another type without stacking a
        // second layout.
        removeAllViews();

        int itemCount;
        if (type != null && type.equals("wishlist")) {
            view = LayoutInflater.from(context).inflate(R.layout.wishlist_play_all_sort_controls, this);
            itemCount = ModelController.getInstance().getWishlistItems().size();
        } else if (type != null && type.equals("downloads")) {
            view = LayoutInflater.from(context).inflate(R.layout.downloads_play_all_sort_controls, this);
            itemCount = ModelController.getInstance().getDownloadedItems(ModelController.SortOrder.defaultSort()).size();
        } else if (type != null && type.equals("playlists")) {
            view = LayoutInflater.from(context).inflate(R.layout.playlists_play_all_sort_controls, this);
            itemCount = ModelController.getInstance().getPlaylists().size();
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.play_all_sort_controls, this);
            itemCount = ModelController.getInstance().getCollectionItems().size();
        }

        playAllButton = (PlayAllButton) view.findViewById(R.id.play_all);
        sortMenu = (SortButtonBase) view.findViewById(R.id.sort_menu);

        String description;

        // A count of exactly one takes the singular string; any other count, including zero, is
        // formatted into the plural one, so 3 items fill the placeholder with 3.
        if (itemCount == 1) {
            description = context.getString(R.string.shuffle_single_item);
        } else {
            description = String.format(context.getString(R.string.shuffle_all_n_items), itemCount);
        }

        // The button suffix is appended after the count text, whichever string was chosen.
        description += context.getString(R.string.accessibility_postfix_button);

        playAllButton.setContentDescription(description);
    }
    //endregion

    public void hidePlayAll() {
        playAllButton.setVisibility(GONE);
    }

    //region Interface
    /**
     * Set a onClick listeners on button content. Not exposed by superclass.
     *
     * @param playAllClickListener button listener
     * @param sortMenuListener menu listener
     */

    public void setClickListeners(View.OnClickListener playAllClickListener, View.OnClickListener sortMenuListener) {
        // Both listeners go to the views found by the last configure(), so a later configure()
        // call replaces those views and leaves the new ones without listeners.
        playAllButton.setClickListener(playAllClickListener);
        sortMenu.setClickListener(sortMenuListener);
    }


    //endregion
}
