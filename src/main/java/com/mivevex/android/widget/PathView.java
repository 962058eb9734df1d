/*
 * View counterpart of PathDrawable: it holds an ordered list of path and paint pairs, and onDraw
 * paints them in insertion order. Subclasses implement render(x, y, w, h). reset(true) clears the
 * list, renders again inside the view's padding and invalidates, and a size change triggers that
 * rebuild so the shapes follow layout. Dimming draws with copies of the paints at one third alpha
 * and leaves the stored paints untouched.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public abstract class PathView extends View {

    protected class PathItem {
        public final Path path;
        public final Paint paint;

        public PathItem(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }

        public void draw(Canvas c) {
            c.drawPath(path, setupPaint(paint));
        }
    }

    protected class TextPathItem extends PathItem {
        public final String text;
        public final float hoffset;
        public final float voffset;

        public TextPathItem(Path path, Paint paint, String text, float hoffset, float voffset) {
            super(path, paint);
            this.text = text;
            this.hoffset = hoffset;
            this.voffset = voffset;
        }

        @Override
        public void draw(Canvas c) {
            c.drawTextOnPath(text, path, hoffset, voffset, setupPaint(paint));
        }
    }

    /**
     * reset swaps in a new list instead of reusing this one.
     */
    List<PathItem> paths = new LinkedList<PathItem>();

    boolean dimmed = false;

    public PathView(Context context) {
        super(context);
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPath(Path path, Paint paint) {
        paths.add(new PathItem(path, paint));
    }

    public void addTextPath(Path path, Paint paint, String text, float hoffset, float voffset) {
        paths.add(new TextPathItem(path, paint, text, hoffset, voffset));
    }

    public void addPathItem(PathItem item) {
        paths.add(item);
    }

    public void reset(boolean rerender) {
        paths = new LinkedList<PathItem>();
        if (rerender) {
            // Before layout, getWidth and getHeight are 0, so render gets zero or negative sizes;
            // onSizeChanged renders again once the real size is known.
            render(getWidth(), getHeight());
            invalidate();
        }
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;

        invalidate();
    }

    protected abstract void render(int x, int y, int w, int h);

    /**
     * Shrinks the area by the padding and shifts the origin: a 100x100 view with 10 px padding on
     * every side renders at (10, 10) with 80x80.
     */
    protected void render(int w, int h) {
        int pl = getPaddingLeft();
        int pt = getPaddingTop();

        w = w - pl - getPaddingRight();
        h = h - pt - getPaddingBottom();

        render(pl, pt, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for(PathItem p : paths) {
            p.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        reset(true);
    }

    protected Paint setupPaint(Paint paint) {
        if (dimmed) {
            paint = new Paint(paint);
            int alpha = paint.getAlpha();
            // One third turns an alpha of 255 into 85.
            paint.setAlpha(alpha/3);
        }
        return paint;
    }
}
