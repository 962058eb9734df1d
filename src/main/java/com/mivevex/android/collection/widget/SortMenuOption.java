/*
 * Draws one sort menu entry: a label read from the XML attributes or set at runtime, and a check
 * mark that follows the view's selected state.
 */
package com.mivevex.android.collection.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivevex.android.R;

import app.resources.StyleableIds;

public class SortMenuOption extends ConstraintLayout {

    public View content;

    //region Setup

    public SortMenuOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortMenuOption(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public SortMenuOption(Context context, AttributeSet attrs, int defStyle, int defRes) {
        // The default style resource handed to the superclass is always MoreMenuButtonAppearance,
        // whatever defRes is.
        super(context, attrs, defStyle, R.style.MoreMenuButtonAppearance);

        // inflate content

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as root attaches the layout and returns this view, so content is the option
        // itself and the label and check are found within it.
        content = inflater.inflate(R.layout.sort_menu_option, this);

        // apply attributes

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.SortMenuOptionAttrSet, 0, 0);
        String labelText = "";

        try {
            // Index 0 of the attribute set holds the label; the array is recycled even if reading
            // fails.
            labelText = attributes.getString(0);
        } finally {
            attributes.recycle();
        }

        ((TextView) content.findViewById(R.id.label)).setText(labelText);

    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        // When unselected, the check becomes INVISIBLE rather than GONE, so it keeps its space and
        // the label does not shift.
        super.dispatchSetSelected(selected);
        // if the option is selected, make the check visible
        if (selected) {
            ((ImageView) content.findViewById(R.id.check)).setVisibility(VISIBLE);
        } else {
            ((ImageView) content.findViewById(R.id.check)).setVisibility(INVISIBLE);
        }
    }
    //endregion

    //region Interface
    /**
     * Set label text on the menu option at runtime.
     * @param text new label
     */

    public void setLabel(String text) {
        ((TextView) content.findViewById(R.id.label)).setText(text);
    }
    //endregion

}
