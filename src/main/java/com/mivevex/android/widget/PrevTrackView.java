package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import api.Controllers;

/**
 * Mirror of NextTrackView: two left-pointing triangles with a one-dip bar at their left.
 */
public class PrevTrackView extends PathView {

    private int color = 0xff111111;

    private final TellaTo mApp;

    public PrevTrackView(Context context) {
        super(context);
        mApp = (TellaTo) context.getApplicationContext();
    }

    public PrevTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor mApp stays null and dipToPixels falls back to a fixed factor.
        mApp = isInEditMode() ? null : (TellaTo) context.getApplicationContext();

        TypedArray res = context.obtainStyledAttributes(attrs, R.styleable.PlayControls, 0, 0);

        color = res.getColor(0, color);

        res.recycle();
    }

    /**
     * @see View#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setDimmed(!enabled);
    }

    public void setColor(int color) {
        this.color = color;
        // render reads this field, so the new color appears from the next render on.
        reset(true);
    }

    public int getColor() {
        return color;
    }

    /**
     * Renders the two-triangle/bar icon you see on the player screen.
     */
    @Override
    protected void render(int left, int top, int w, int h) {

        int color = this.color;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);

        Path p = new Path();

        // Points mirror the next-track icon about x = size: 2 − 0.866 = 1.134 and 1.134 − 0.866 =
        // 0.268. Example: w = 40 gives size 20, tips at x = 22.68 and 5.36, and a bar from 5.36
        // minus one dip to 5.36.
        int size = w / 2; // a square unit that we're going to work in to draw our triangles

        // right triangle, pointing left
        p.moveTo(size * 2, 0);                    // top right
        p.lineTo(size * 1.134f, size / 2);        // mid left
        p.lineTo(size * 2, size);                 // bottom right
        p.lineTo(size * 2, 0);                    // top right

        // left triangle, starting where the right one's point is
        p.moveTo(size * 1.134f, 0);                // top right
        p.lineTo(size * .268f, size / 2);          // mid left
        p.lineTo(size * 1.134f, size);             // bottom right
        p.lineTo(size * 1.134f, 0);                // top right

        // bar, one dip wide, to the left of the left triangle
        p.moveTo(size * .268f - dipToPixels(1), 0); // top left
        p.lineTo(size * .268f, 0);        // top right
        p.lineTo(size * .268f, size);     // bottom right
        p.lineTo(size * .268f - dipToPixels(1), size); // bottom left
        p.lineTo(size * .268f - dipToPixels(1), 0); // top left

        // Example: h = 30 with size 20 moves the icon down 5 pixels.
        p.offset(0, (h - size) / 2); // shift down half the difference between vertical and horizontal
        // everything is defined between absolute y coords of 0 and size,
        // then shifted down half the distance between vertical and horizontal

        p.close();

        p.offset(left, top);
        p.setFillType(Path.FillType.WINDING);

        addPath(p, paint);
    }

    private float dipToPixels(float dip) {
        // Without the application (edit mode) 1 dip is taken as 2 pixels.
        return mApp != null ? Controllers.getViewUtils().dpToPx(dip) : dip * 2;
    }
}
