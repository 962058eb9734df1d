/*
 * Image view that paints a bitmap cut to a speech-bubble outline: a rectangle with a small
 * triangular pointer on its left edge, the same shape MiniFeedMessageTextView fills. onDraw
 * follows the usual image view drawing steps for padding and crop-to-padding. For a BitmapDrawable
 * it then fills the bubble path with a BitmapShader carrying the image matrix, so the image is
 * scaled as usual but clipped to the bubble. Other drawables are drawn plainly.
 */
package com.mivevex.android.widget.feed;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mivevex.android.TellaTo;
import api.Controllers;
import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.CachedImageView;

public class MiniFeedMessageImageView extends CachedImageView {

    private TellaTo mApp;

    public MiniFeedMessageImageView(Context context) {
        super(context);

        init();
    }

    public MiniFeedMessageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MiniFeedMessageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mApp = (TellaTo) getContext().getApplicationContext();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes given by the measure specs as they are.
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        if (drawable.getIntrinsicHeight() == 0 || drawable.getIntrinsicWidth() == 0) {
            return; // nothing to draw
        }

        Matrix drawMatrix = getImageMatrix();
        // Fast path: with no matrix and no top or left padding, the drawable is drawn as is.
        if (drawMatrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            drawable.draw(canvas);
        } else {
            // restoreToCount undoes this save together with any clip and translate made after it.
            int saveCount = canvas.getSaveCount();
            canvas.save();

            // getCropToPadding is available only from API 16.
            if (Utils.apiAtLeast(16)) {
                if (getCropToPadding()) {
                    final int scrollX = getScrollX();
                    final int scrollY = getScrollY();
                    canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
                            scrollX + getRight() - getLeft() - getPaddingRight(),
                            scrollY + getBottom() - getTop() - getPaddingBottom());
                }
            }

            canvas.translate(getPaddingLeft(), getPaddingTop());

            float height;
            float width;
            BitmapShader shader;
            if (drawable instanceof BitmapDrawable) {
                height = getHeight();
                width = getWidth();
                // CLAMP repeats the edge pixels wherever the path reaches past the bitmap.
                shader = new BitmapShader(((BitmapDrawable)drawable).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                if (drawMatrix != null) {
                    // The local matrix maps the bitmap the way the image matrix would map the
                    // drawable.
                    shader.setLocalMatrix(drawMatrix);
                }
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setShader(shader);
                Path bgPath = new Path();
                bgPath.setFillType(Path.FillType.WINDING);
                float caratWidth = Controllers.getViewUtils().dpToPx(5);
                float caratHeight = Controllers.getViewUtils().dpToPx(10);
                // At 2 pixels per dp the pointer is 10px wide and 20px tall. It is the triangle
                // (10,0), (10,20), (0,20), so the bubble body starts at x = 10 and the pointer
                // sits at the top left.
                bgPath.moveTo(caratWidth, 0);
                bgPath.lineTo(width, 0);
                bgPath.lineTo(width, height);
                bgPath.lineTo(caratWidth, height);
                bgPath.lineTo(caratWidth, caratHeight);
                bgPath.lineTo(0, caratHeight);
                bgPath.lineTo(caratWidth, 0);
                canvas.drawPath(bgPath, p);
            } else {
                drawable.draw(canvas);
            }
            canvas.restoreToCount(saveCount);
        }
    }
}
