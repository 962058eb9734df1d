/*
 * Draws a list of path and text-on-path operations in insertion order. Dimmed mode draws them at a
 * third of their alpha. Subclasses implement layoutChildren, which receives the padded content
 * area and can record operations through addPath and addText. A size change discards all
 * operations and lays out again. setDimmed only redraws, because dimming is applied at each draw
 * through dimPaint.
 */
package app.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * A View that contains a list of Path/Paint draw operations
 */
public abstract class DimmableView extends View
{
    public boolean dimmed = false;
    /**
     * reset replaces this list rather than clearing it, so anything still holding the old list
     * keeps the old operations.
     */
    public List<PathDrawOp> drawOps = new LinkedList<PathDrawOp>();

    public class PathDrawOp
    {
        public final Path path;
        public final Paint paint;

        public PathDrawOp(Path mPath, Paint mPaint)
        {
            path = mPath;
            paint = mPaint;
        }

        public void draw(Canvas canvas)
        {
            canvas.drawPath(path, dimPaint(paint));
        }
    }

    public class TextDrawOp extends PathDrawOp
    {
        public final String text;
        public final float x;
        public final float y;

        public TextDrawOp(Path mPath, Paint mPaint, String mText, float mX, float mY)
        {
            super(mPath, mPaint);
            text = mText;
            x = mX;
            y = mY;
        }

        @Override
        public void draw(Canvas canvas)
        {
            canvas.drawTextOnPath(text, path, x, y, dimPaint(paint));
        }
    }

    public DimmableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void addPath(Path path, Paint paint)
    {
        drawOps.add(new PathDrawOp(path, paint));
    }

    public void addText(Path path, Paint paint, String text, float x, float y)
    {
        drawOps.add(new TextDrawOp(path, paint, text, x, y));
    }

    public void layoutContent(int w, int h)
    {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // The third and fourth values are the content width and height, not edge coordinates: a
        // width of 100 with padding 10 on the left and 5 on the right gives left 10 and right 85.
        int right = w - left - getPaddingRight();
        int bottom = h - top - getPaddingBottom();
        layoutChildren(left, top, right, bottom);
    }

    public abstract void layoutChildren(int left, int top, int right, int bottom);

    public void reset(boolean relayoutContent)
    {
        // Replacing the list before layoutContent means layoutChildren runs against an empty list
        // of operations.
        drawOps = new LinkedList<PathDrawOp>();
        if(relayoutContent)
        {
            layoutContent(getWidth(), getHeight());
            invalidate();
        }
    }

    public Paint dimPaint(Paint paint)
    {
        if(!dimmed)
        {
            return paint;
        }
        // Copying leaves the stored paint unchanged, so turning dimming off needs no restore step.
        // Integer division turns alpha 255 into 85 and alpha 2 into 0.
        Paint dimmedPaint = new Paint(paint);
        dimmedPaint.setAlpha(dimmedPaint.getAlpha() / 3);
        return dimmedPaint;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        for(PathDrawOp drawOp : drawOps)
        {
            drawOp.draw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        reset(true);
    }

    public void setDimmed(boolean isDimmed)
    {
        dimmed = isDimmed;
        invalidate();
    }
}
