/*
 * Lays out the play-all button content from its own layout resource in a horizontal, vertically
 * centred row, and lets callers attach a click listener to that content.
 */
package com.mivevex.android.collection.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.android.R;

public class PlayAllButton extends LinearLayout {

    public View contentView;

    //region Setup

    public PlayAllButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayAllButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PlayAllButton(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Because the button is passed as root, inflate returns the button itself, so the click
        // listener set below lands on the whole button.
        contentView = inflater.inflate(R.layout.play_all_button, this);

    }
    //endregion

    //region Interface
    /**
     * Set a click listener on the button content. Not exposed by superclass.
     *
     * @param clickListener listener
     */
    public void setClickListener(View.OnClickListener clickListener) {
        contentView.setOnClickListener(clickListener);
    }
    //endregion

}
