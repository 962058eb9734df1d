/*
 * Draws a horizontal pill shape filled with the color GenreColors gives for the spec's genre. The
 * left and right ends are halves of a circle whose diameter is the shorter side of the bounds, and
 * a rectangle joins them. The spec is read on every draw, so setSpec only stores it and
 * invalidates. Alpha and color filter go to the single shared paint.
 */
package com.mivevex.android.widget.discover;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.mivevex.tellato.discover.data.GenreColors;
import com.mivevex.android.discover.model.DiscoverSpec;

public class DiscoverDialogTagDrawable extends Drawable {

    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    private RectF mCornerOvalBounds = new RectF();
    private DiscoverSpec mSpec;

    public DiscoverDialogTagDrawable(DiscoverSpec spec) {
        mSpec = spec;
    }

    public void setSpec(DiscoverSpec spec) {
        mSpec = spec;
        invalidateSelf();
    }

    public void draw(Canvas canvas) {

        final float width = getBounds().width();
        final float height = getBounds().height();
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Cap radius is half the shorter side. For example, 200x40 bounds give radius 20, so
        // each cap oval is 40x40.
        final float capRadiusX = Math.min(width, height) / 2f;
        final float capRadiusY = Math.min(width, height) / 2f;
        // The oval starts at the local origin, so it first forms the left cap.
        mCornerOvalBounds.top = 0;
        mCornerOvalBounds.left = 0;
        mCornerOvalBounds.right = capRadiusX * 2;
        mCornerOvalBounds.bottom = capRadiusY * 2;
        mPaint.setColor( GenreColors.lookup( mSpec.mGenre, 'g' ) );

        canvas.save();
        // The clip keeps only the left half of the oval. The extra half pixel lets the cap overlap
        // the rectangle's edge.
        canvas.clipRect(0, 0, capRadiusX + 0.5f, height);
        canvas.drawOval(mCornerOvalBounds, mPaint);
        canvas.restore();

        canvas.save();
        canvas.clipRect(width - capRadiusX - 0.5f, 0, width, height);
        // Moves the oval so its right edge meets width. For 200x40 bounds the oval spans 160..200
        // and the clip spans 179.5..200.
        mCornerOvalBounds.offsetTo(width - (capRadiusX * 2), 0);
        canvas.drawOval(mCornerOvalBounds, mPaint);
        canvas.restore();

        // The rectangle fills the span between the cap centers, which is 20..180 in the 200x40
        // example.
        canvas.drawRect(capRadiusX, 0, width - capRadiusX, height, mPaint);
        canvas.restore();
    }

    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    public int getOpacity() {
        // Reported as translucent because the cap corners stay transparent and the alpha can be
        // lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
