/*
 * Row view for a sort menu. It inflates a layout with a label and a check mark, takes its label
 * text from a styled XML attribute, and shows the check mark only while the row is selected. The
 * three shorter constructors chain to the four-argument one, passing null attributes and zero
 * style ids.
 */
package app.sortmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivevex.android.R;
import app.resources.StyleableIds;

/**
 * Sort menu row with a label and a check mark that is shown while the row is selected.
 */
public class SortMenuOptionView extends ConstraintLayout {
    public View contentView;

    public SortMenuOptionView(Context context) {
        this(context, null);
    }

    public SortMenuOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortMenuOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SortMenuOptionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's views to this ConstraintLayout,
        // and the returned view is this layout itself.
        contentView = inflater.inflate(R.layout.sort_menu_option, this);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.SortMenuOptionAttrSet, 0, 0);
        String menuLabel;
        try {
            // Index 0 is the first attribute in StyleableIds.SortMenuOptionAttrSet, and a missing
            // attribute gives a null label. The finally block recycles the array even if reading
            // throws.
            menuLabel = attributes.getString(0);
        } finally {
            attributes.recycle();
        }

        TextView label = contentView.findViewById(R.id.label);
        label.setText(menuLabel);
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);

        if (selected) {
            contentView.findViewById(R.id.check).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the check mark's space, unlike GONE, so the label does not shift
            // when the selection changes.
            contentView.findViewById(R.id.check).setVisibility(View.INVISIBLE);
        }
    }

    public void setLabel(String label) {
        TextView labelView = contentView.findViewById(R.id.label);
        labelView.setText(label);
    }

}
