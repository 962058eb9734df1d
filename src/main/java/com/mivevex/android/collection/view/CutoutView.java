/*
 * Draws a full-screen overlay in the onboarding overlay color with a square hole cut out of it, so
 * the content under the hole stays visible. The hole's position and size are held in plain fields
 * set through the int setters, and onDraw rebuilds the shape from them on every draw.
 */
package com.mivevex.android.collection.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.Nullable;

import com.mivevex.android.R;

public class CutoutView extends View {
    /**
     * Hole coordinates and size are in pixels, in this view's canvas coordinates; with a size of 0
     * the whole overlay is drawn.
     */
    public int holeX = 0, holeY = 0, holeSize = 0;
    public long screenWidth;
    public long screenHeight;
    public Path holePath = new Path();
    public Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CutoutView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics m = getContext().getResources().getDisplayMetrics();
        // The overlay rectangle covers the display size read once at construction, not the view's
        // own measured size.
        screenWidth = m.widthPixels;
        screenHeight = m.heightPixels;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // We draw two rectangles onto a Path to make a cutout *hole* and then draw that hole;
        holePath.reset();
        // Under WINDING fill, the clockwise outer rectangle and the counter-clockwise inner
        // rectangle cancel to a winding number of zero inside the hole, so the hole is left
        // unpainted.
        holePath.setFillType(Path.FillType.WINDING);
        holePath.addRect(0, 0, screenWidth, screenHeight, Path.Direction.CW);
        // For example, holeX=100, holeY=200 and holeSize=50 leave the square from (100,200) to
        // (150,250) unpainted.
        holePath.addRect(
                holeX, holeY,
                holeX + holeSize, holeY + holeSize, Path.Direction.CCW);
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(getResources().getColor(R.color.onboarding_overlay_background));
        canvas.drawPath(holePath, overlayPaint);
    }

    /**
     * These int overloads set only the hole fields, not the view's position, and the new values
     * are used at the next onDraw.
     */
    public void setSize(int size) { holeSize = size; }
    public void setX(int x) { holeX = x; }
    public void setY(int y) { holeY = y; }
}
