/*
 * An ImageView that draws a bitmap drawable as a tile repeated across the width and clamped
 * vertically, filling the whole canvas instead of scaling the image. setImageDrawable builds a
 * BitmapShader from each bitmap drawable. onDraw applies padding, clipping and the image matrix,
 * then paints a rectangle with that shader. Other drawables are drawn the usual way.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TiledImageView extends ImageView {

    /**
     * Replaced only when a BitmapDrawable is set, and used only when the current drawable is one.
     */
    private BitmapShader mShader;

    private Paint mShaderPaint;
    private RectF mBorderRect;

    public TiledImageView(Context context) {
        super(context);
        init();
    }

    public TiledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mShaderPaint = new Paint();

        mBorderRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable == null || drawable.getIntrinsicHeight() == 0 || drawable.getIntrinsicWidth() == 0) {
            return;     // nothing to draw (empty bounds)
        }

        Matrix matrix = getImageMatrix();
        // Fast path: with no matrix and no top or left padding there is nothing to transform, so
        // the drawable draws itself.
        if (matrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            drawable.draw(canvas);
        } else {
            int saveCount = canvas.getSaveCount();
            canvas.save();

            // Clips to the padded area, offset by scroll, so the tiles do not spill into the
            // padding.
            if (getCropToPadding()) {
                final int scrollX = getScrollX();
                final int scrollY = getScrollY();
                canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
                        scrollX + getRight() - getLeft() - getPaddingRight(),
                        scrollY + getBottom() - getTop() - getPaddingBottom());
            }

            canvas.translate(getPaddingLeft(), getPaddingTop());
            if (matrix != null) {
                canvas.concat(matrix);
            }
            // The rectangle covers the full canvas size in the translated and matrix-transformed
            // space. Example: a 10-px-wide bitmap on a 100-px-wide canvas repeats ten times
            // across, and rows below the bitmap's height repeat its bottom edge.
            if (drawable instanceof BitmapDrawable) {
                mShaderPaint.setAntiAlias(true);
                mShaderPaint.setShader(mShader);
                mBorderRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawRect(mBorderRect, mShaderPaint);
            } else {
                drawable.draw(canvas);
            }
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The shader is built here so onDraw only sets it on the paint.
        if (drawable instanceof BitmapDrawable) {
            mShader = new BitmapShader(((BitmapDrawable) drawable).getBitmap(),
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        }
        super.setImageDrawable(drawable);
    }
}
