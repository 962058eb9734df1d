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
 * View that renders the next-track icon (two triangles and a bar).
 * Not intended for any sort of generic use,
 * just drawing one icon on a View,
 * but not an ImageView.
 */
public class NextTrackView extends PathView {

    /**
     * Opaque near-black default, replaced by the first PlayControls attribute when the view is
     * inflated from XML.
     */
    private int color = 0xff111111;

    private final TellaTo mApp;

    public NextTrackView(Context context) {
        super(context);
        mApp = (TellaTo) context.getApplicationContext();
    }

    public NextTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor no TellaTo is cast, so mApp stays null and dipToPixels
        // falls back to a fixed factor.
        if (!isInEditMode()) {
            mApp = (TellaTo) context.getApplicationContext();
        } else {
            mApp = null;
        }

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

        Path path = new Path();

        // 0.866 is about √3/2, so each triangle is equilateral with side size. Example: w = 40
        // gives size 20, tips at x = 17.32 and 34.64, and the bar starts at 34.64. Halves are
        // integer: size 21 puts the mid point at y = 10.
        int size = w / 2; // a square unit for defining our triangles

        // first triangle
        path.moveTo(0, 0); // top left
        path.lineTo(size * .866f, size / 2); // mid right
        path.lineTo(0, size); // bottom left
        path.lineTo(0, 0); // top left

        // second triangle, starting where the first one's point is
        path.moveTo(size * .866f, 0); // top left
        path.lineTo(size * 1.732f, size / 2); // mid right
        path.lineTo(size * .866f, size); // bottom left
        path.lineTo(size * .866f, 0); // top left

        // bar, one dip wide, to the right of the second triangle
        path.moveTo(size * 1.732f, 0); // top left
        path.lineTo(size * 1.732f + dipToPixels(1), 0); // top right
        path.lineTo(size * 1.732f + dipToPixels(1), size); // bottom right
        path.lineTo(size * 1.732f, size); // bottom left
        path.lineTo(size * 1.732f, 0); // top left

        // Example: h = 30 with size 20 moves the icon down 5 pixels.
        path.offset(0, (h - size) / 2); // shift down half the difference between vertical and horizontal
        // everything is defined between absolute y coords of 0 and size,
        // then shifted down half the distance between vertical and horizontal

        path.close();

        path.offset(left, top);
        path.setFillType(Path.FillType.WINDING);
        addPath(path, paint);

    }

    private float dipToPixels(float dip) {
        // Without the application (edit mode) 1 dip is taken as 2 pixels.
        return mApp != null ? Controllers.getViewUtils().dpToPx(dip) : dip * 2;
    }

}
