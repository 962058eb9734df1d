/*
 * Base drawable that keeps an ordered list of paths, each with its own paint, and draws them in
 * insertion order. Subclasses implement render(x, y, w, h) and fill the list through addPath or
 * addTextPath. reset(true) clears the list, calls render with the current bounds and invalidates,
 * and any bounds change triggers that rebuild. Dimming draws each item with a copy of its paint at
 * half alpha and leaves the stored paints unchanged.
 */
package com.mivevex.android.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class PathDrawable extends Drawable {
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
     * reset replaces this list rather than clearing it; draw walks it in add order, so later items
     * paint over earlier ones.
     */
    List<PathItem> paths = new ArrayList<PathItem>();

    boolean dimmed = false;

    public PathDrawable() {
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
        paths = new ArrayList<PathItem>();
        if (rerender) {
            Rect r = copyBounds();
            // The origin and size of the bounds reach render(); shapes are laid out from there.
            // copyBounds returns a copy, so the drawable's own bounds stay untouched.
            render(r.left, r.top, r.width(), r.height());
            invalidateSelf();
        }
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;

        invalidateSelf();
    }

    protected abstract void render(int x, int y, int w, int h);

    /**
     * Unlike PathView, this overload ignores padding and anchors at the origin.
     */
    protected void render(int w, int h) {
        render(0, 0, w, h);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // super is not called; reset reads the new bounds back through copyBounds.
        reset(true);
    }

    protected Paint setupPaint(Paint paint) {
        if (dimmed) {
           paint = new Paint(paint);
           int alpha = paint.getAlpha();
           // Halving turns an opaque alpha of 255 into 127.
           paint.setAlpha(alpha/2);
        }
        return paint;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        for(PathItem p : paths) {
            p.draw(canvas);
        }
    }

    /**
     * This and setColorFilter leave drawing unchanged; only dimming alters the drawn alpha.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the paint colors are.
        return PixelFormat.TRANSLUCENT;
    }
}
