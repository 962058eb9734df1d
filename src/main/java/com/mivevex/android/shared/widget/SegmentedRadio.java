package com.mivevex.android.shared.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.mivevex.bcandroidshared.R;
import com.mivevex.shared.util.BCLog;

/**
 * A radio button without a button drawable whose background depends on its position
 * among its siblings, so that a row of them looks like one segmented control.
 */

public class SegmentedRadio extends AppCompatRadioButton {
    private static final BCLog log = BCLog.UI_LOG;

    /**
     * Left, Center and Right come from the child index. Single is used when there is one child or
     * no ViewGroup parent. None is only the initial value, so the first draw always sets a
     * background.
     */
    enum Position {
        Left,
        Center,
        Right,
        Single,
        None
    }

    Position position = Position.None;
    boolean dark = false;


    public SegmentedRadio(Context context) {
        super(context);
        setup();
    }

    public SegmentedRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(attrs);
        setup();
    }

    public SegmentedRadio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttrs(attrs);
        setup();
    }

    /** Read style attributes. **/

    protected void loadAttrs(AttributeSet attrs) {
        TypedArray res = getContext().obtainStyledAttributes(
                attrs, R.styleable.SegmentedRadio, 0, 0);

        // Without the attribute the light drawables are used.
        dark = res.getBoolean(R.styleable.SegmentedRadio_dark, false);
        res.recycle();

    }

    /** Some last bits of setup to do when we're inflated. **/

    protected void setup() {
        // A transparent button drawable hides the radio circle, so only the position background
        // shows.
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose("checked:", checked, "for position", position);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The position is recomputed on every draw, so adding, removing or reordering siblings
        // updates the rounded ends the next time this view draws.
        setPosition(getPosition());
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose("SegmentedRadio draw with position", position);
        }
        super.onDraw(canvas);
    }

    /** Figure out where we are inside our parent, so we know what corners to round. */

    private Position getPosition() {

        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int count = group.getChildCount();

            // Example: with three children, child 0 is Left, child 2 is Right and child 1 is
            // Center.
            if (count > 1) {
                return this == group.getChildAt(0) ? Position.Left :
                        (this == group.getChildAt(count - 1) ? Position.Right : Position.Center);
            }
        }

        return Position.Single;
    }

    /**
     * If our position has changed, switch to the matching background drawable.
     *
     * @param pos the new layout position among our siblings.
     */

    private void setPosition(Position pos) {

        // The drawable is only loaded when the position changes, so repeated draws at the same
        // position do no resource work.
        if (pos != position) {

            position = pos;

            // the plain background, used unless we're at the left or right end.

            int resId = (dark ? R.drawable.shared_segmented_radio_bkgd_dark :
                R.drawable.shared_segmented_radio_bkgd);

            switch (pos) {
                case Left:
                    resId = (dark ? R.drawable.shared_segmented_radio_bkgd_dark_left :
                        R.drawable.shared_segmented_radio_bkgd_left);
                    break;
                case Center:
                    // we already assigned center above
                    break;
                case Right:
                    resId = (dark ? R.drawable.shared_segmented_radio_bkgd_dark_right :
                        R.drawable.shared_segmented_radio_bkgd_right);
                    break;
                // Single and None keep the plain background, the same one as Center.
                case Single:
                case None:
                    break;
            }
            setBackground(getResources().getDrawable(resId));
        }
    }

}
