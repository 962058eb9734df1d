/*
 * Draws a cached image, then paints a white right triangle, 7 by 14 dp, against the top-right
 * edge. init converts the sizes to pixels and sets up the paint. onDraw rebuilds the path from the
 * canvas width on every draw.
 */
package com.mivevex.android.widget.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.widget.CachedImageView;

public class StoryHeaderImageView extends CachedImageView
{
    private Paint mCaretPaint;
    private Path mCaretPath;

    /**
     * Given in dp; init converts them to pixels once, so a change after init has no effect.
     */
    private int mCaretWidth = 7;
    private int mCaretHeight = 14;
    private float mDipCaretWidth, mDipCaretHeight;

    public StoryHeaderImageView(Context context)
    {
        super(context);

        init();
    }

    public StoryHeaderImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    /**
     * Both constructors call this, so the paint and sizes are ready before any draw.
     */
    public void init()
    {
        mCaretPath = new Path();
        mCaretPaint = new Paint();
        mCaretPaint.setColor(this.getResources().getColor(R.color.white));
        mCaretPaint.setAntiAlias(true);

        PlayerApplication app = (PlayerApplication) getContext().getApplicationContext();
        mDipCaretWidth = app.views().dipToPixels(mCaretWidth);
        mDipCaretHeight = app.views().dipToPixels(mCaretHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Reset because the same path object is rebuilt on every draw.
        mCaretPath.reset();

        // Caret triangle at the top right edge, extended one pixel past the edge.
        mCaretPath.moveTo(canvas.getWidth() + 1, 0);
        mCaretPath.lineTo(canvas.getWidth() - mDipCaretWidth, mDipCaretHeight);
        mCaretPath.lineTo(canvas.getWidth() + 1, mDipCaretHeight);
        mCaretPath.lineTo(canvas.getWidth() + 1, 0);

        canvas.drawPath(mCaretPath, mCaretPaint);

    }
}
