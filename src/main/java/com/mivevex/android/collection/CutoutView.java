package com.mivevex.android.collection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.mivevex.android.R;

/*
    Fills the screen with the overlay colour except for a square cutout
*/
public class CutoutView extends View {

    public Path path;
    /**
     * Read once from the display metrics at construction. onDraw uses these values as the
     * overlay's outer bounds.
     */
    public long screenWidth;
    public long screenHeight;
    public Paint paint;
    public int x = 0;
    public int y = 0;
    public int size = 0;

    public CutoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // New path each time because the view can move around
        path.reset();
        // The outer rectangle is wound clockwise and the inner one counter-clockwise. Under
        // WINDING the two cancel inside the inner square, so it stays unpainted. For example,
        // x=100, y=200 and size=300 leave a hole from (100,200) to (400,500).
        path.setFillType(Path.FillType.WINDING);
        path.addRect(0, 0, screenWidth, screenHeight, Path.Direction.CW);  // Add a large outer square
        path.addRect(x, y, x+ size, y+ size, Path.Direction.CCW);  // Add a small inner square
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.onboarding_overlay_background));
        canvas.drawPath(path, paint);
    }

    /**
     * These setters only store the value. The cutout changes on the next draw.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
