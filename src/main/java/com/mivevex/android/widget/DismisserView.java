/*
 * Draws an X as the two diagonals of a square through the PathView machinery; the square's side is
 * the smaller of the content width and height. Setting a color calls reset(true), which renders
 * again at the current size. The XML constructor reads the color from index 0 of the PlayControls
 * styleable and falls back to black.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.mivevex.android.R;

/**
 * An "X" drawn with a stroke in a configurable color.
 */
public class DismisserView extends PathView {
    private int color = 0xff333333;

    public DismisserView(Context context, int color) {
        super(context);
        setColor(color);
    }

    public DismisserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayControls, 0, 0);
        color = a.getColor(0, Color.BLACK);
        a.recycle();

        setColor(color);
    }

    public void setColor(int color) {
        this.color = color;
        reset(true);
    }

    @Override
    protected void render(int x, int y, int w, int h) {
        // Set up density scale
        final Resources resources = getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        // Paint
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp, so at a density of 3 it is 6 pixels wide.
        p.setStrokeWidth(metrics.density * 2f);
        p.setColor(color);

        // Path
        Path square = new Path();
        // Using the smaller side keeps the X square: with w=100 and h=60, both lines span 60 px
        // from the top-left corner.
        int size = Math.min(w, h);
        square.moveTo(x, y);
        square.lineTo(x + size, y + size);
        square.moveTo(x, y + size);
        square.lineTo(x + size, y);

        addPath(square, p);
    }
}
