/*
 * Draws a heart whose stroke and fill colors show one of three states. The heart is built around
 * the origin in a small unit space, then scaled to the padded bounds and centred, and is stored as
 * a fill path plus a stroke path through PathDrawable. A change of state or bounds clears the
 * paths and renders them again. The last bounds also serve as the intrinsic size.
 */
package com.mivevex.android.widget;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class HeartDrawable extends PathDrawable {
    public enum State {
        DEFAULT,
        WISHLISTED,
        OWNED
    }

    private State state;
    private Rect mBounds;

    private final static int COLOR_DEFAULT_STROKE = 0xff619aa9;
    /**
     * Fully transparent, so the DEFAULT heart shows only its outline.
     */
    private final static int COLOR_DEFAULT_FILL = 0x00000000;
    private final static int COLOR_WISHLISTED_STROKE = 0xffff9c00;
    private final static int COLOR_WISHLISTED_FILL = 0xffff9c00;
    private final static int COLOR_OWNED_STROKE = 0xffcb2c26;
    private final static int COLOR_OWNED_FILL = 0xffcb2c26;

    public HeartDrawable(State state) {
        this.state = state;
        reset(true);
    }

    public void setState(State state) {
        this.state = state;
        reset(true);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mBounds = bounds;
    }

    public int getIntrinsicWidth() {
        // Before any bounds are set this returns -1, which tells callers there is no intrinsic
        // size.
        return mBounds == null ? -1 : mBounds.width();
    }

    public int getIntrinsicHeight() {
        return mBounds == null ? -1 : mBounds.height();
    }

    @Override
    protected void render(int x, int y, int w, int h)  {
        float stroke, boxSize;

        Rect padding = new Rect();
        getPadding(padding);
        int availableW = w - padding.left - padding.right;
        int availableH = h - padding.top - padding.bottom;

        // Both boxSize and stroke come from the smaller padded side: with 100x60 available,
        // boxSize is 60 and stroke is 6.
        if (availableH > availableW) {
            boxSize = availableW;
        } else {
            boxSize = availableH;
        }

        if (availableW > availableH) {
            stroke = availableH / 10f;
        } else {
            stroke = availableW / 10f;
        }

        Paint fill = new Paint();
        Paint border = new Paint();

        fill.setStyle(Paint.Style.FILL);

        border.setAntiAlias(true);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(stroke);
        border.setStrokeJoin(Paint.Join.ROUND);


        switch (state) {
            case DEFAULT:
                fill.setColor(COLOR_DEFAULT_FILL);
                border.setColor(COLOR_DEFAULT_STROKE);
                break;
            case WISHLISTED:
                fill.setColor(COLOR_WISHLISTED_FILL);
                border.setColor(COLOR_WISHLISTED_STROKE);
                break;
            case OWNED:
                fill.setColor(COLOR_OWNED_FILL);
                border.setColor(COLOR_OWNED_STROKE);
                break;
        }

        // design canvas is 2x1.8.
        final float xSize = 2f;
        final float ySize = 1.8f;

        Path shape = new Path();
        // Two arcs in unit boxes on either side of x=0 form the lobes, and straight lines join
        // them at the tip (0, 0.9).
        shape.moveTo(0, -0.4f);
        shape.arcTo(new RectF(-1, -0.8f, 0, 0.2f), -40, -175);
        shape.lineTo(0, 0.9f);
        shape.lineTo(0.8f, 0.1f);
        shape.arcTo(new RectF(0, -0.8f, 1, 0.2f), 45, -175);
        shape.close();

        Matrix m = new Matrix();
        // xSize is the max width.
        m.setScale((boxSize - stroke) / xSize, (boxSize - stroke) / ySize);
        Matrix t = new Matrix();
        // The heart is centred on the full bounds, not on the padded area.
        t.setTranslate(x + w / 2f, y + h / 2f);

        shape.transform(m);
        shape.transform(t);

        // The fill is added before the border so the outline is drawn on top.
        addPath(shape, fill);
        addPath(shape, border);
    }
}
