/*
 * Art image view that, after its normal drawing, paints a small white triangle over its top-right
 * corner. The notch size is set in dp and converted to pixels once, in initShape, at construction.
 */
package com.mivevex.android.home.widget;

import api.Controllers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.mivevex.android.R;
import com.mivevex.android.widget.ArtView;

public class StoryHeaderImageView extends ArtView {

    public Path clipPath;
    public Paint clipPaint;

    /**
     * Changing these dp values after construction has no effect, because initShape converts them
     * only once.
     */
    public int notchWidthDp = 7;
    public int notchHeightDp = 14;
    public float notchWidth;
    public float notchHeight;

    public StoryHeaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShape();
    }

    /**
     * Needs Controllers.getViewUtils() to be non-null, because it runs from the constructor.
     */
    public void initShape() {
        clipPath = new Path();
        clipPaint = new Paint();
        clipPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        clipPaint.setAntiAlias(true);
        notchWidth = Controllers.getViewUtils().dpToPx(notchWidthDp);
        notchHeight = Controllers.getViewUtils().dpToPx(notchHeightDp);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // paint a white triangular notch over the top right corner of the view
        clipPath.reset();
        // The path runs from (w+1, 0) to (w - notchWidth, notchHeight) to (w+1, notchHeight) and
        // back. Going one pixel past the right edge makes sure antialiasing leaves no gap there.
        clipPath.moveTo(canvas.getWidth() + 1, 0);
        clipPath.lineTo(canvas.getWidth() - notchWidth, notchHeight);
        clipPath.lineTo(canvas.getWidth() + 1, notchHeight);
        clipPath.lineTo(canvas.getWidth() + 1, 0);
        canvas.drawPath(clipPath, clipPaint);
    }

}
