/*
 * Draws the image as a rounded rectangle filled through a BitmapShader, then strokes a thin border
 * just inside it. setImageDrawable builds the shader from the bitmap behind the drawable before
 * handing the drawable to the superclass. onDraw applies padding and the image matrix, then paints
 * with that shader in the drawable's own coordinates. The radius comes from a styleable attribute.
 * The border color and width come from setters that update the inherited borderColor and
 * borderWidth fields and request a redraw.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.resources.StyleableIds;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import com.bumptech.glide.request.target.SquaringDrawable;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

public class RoundedCornerImageView extends ArtView {

    public float radius;
    public BitmapShader shader;
    public Paint fillPaint;
    public Paint roundedBorderPaint;
    public RectF roundedBounds;

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    public void readAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.RoundedCornerImageView, 0, 0);
        // Index 0 is the corner radius in pixels, 18 when the attribute is absent.
        setRadius(a.getDimensionPixelSize(0, 18));
        a.recycle();
    }

    private void initPaints() {
        fillPaint = new Paint();
        roundedBorderPaint = new Paint();
        roundedBounds = new RectF();
    }

    public void setRadius(float radius) {
        // Skips the redraw when the radius is unchanged.
        if (this.radius == radius) return;

        this.radius = radius;

        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // There is nothing to draw for a missing or zero-size drawable.
        if (drawable == null
                || drawable.getIntrinsicHeight() == 0 || drawable.getIntrinsicWidth() == 0) {

            return;
        }

        Matrix matrix = getImageMatrix();

        // With no image matrix and no top or left padding, the drawable is drawn as is, without
        // rounding.
        if (matrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {

            drawable.draw(canvas);
        } else {
            // Restoring to saveCount afterwards undoes the clip, translation and matrix, so later
            // drawing is unaffected.
            int saveCount = canvas.getSaveCount();

            canvas.save();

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

            // The shader holds the bitmap in its own pixel coordinates. The rounded rectangle
            // therefore uses the drawable's intrinsic size, and the image matrix already on the
            // canvas scales both together.
            if (drawable instanceof BitmapDrawable || drawable instanceof GlideDrawable) {

                fillPaint.setAntiAlias(true);
                fillPaint.setShader(shader);

                roundedBorderPaint.setAntiAlias(true);
                // The default border is black at alpha 12 of 255; a non-zero borderColor replaces
                // it.
                roundedBorderPaint.setARGB(12, 0, 0, 0);
                roundedBorderPaint.setStrokeWidth(borderWidth);
                roundedBorderPaint.setStyle(Paint.Style.STROKE);

                if (borderColor != 0) {
                    roundedBorderPaint.setColor(borderColor);
                }

                roundedBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                canvas.drawRoundRect(roundedBounds, radius, radius, fillPaint);

                // Insets the border by one pixel on each side so the stroke stays within the fill.
                // For example, bounds of 200 by 100 become 1, 1, 199, 99.
                roundedBounds.top = 1;
                roundedBounds.left = 1;
                roundedBounds.right -= 1;
                roundedBounds.bottom -= 1;

                canvas.drawRoundRect(roundedBounds, radius, radius, roundedBorderPaint);
            } else {
                drawable.draw(canvas);
            }

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The shader has to exist before super triggers a redraw. Other drawable types leave the
        // previous shader in place.
        if (drawable instanceof BitmapDrawable) {
            shader = new BitmapShader(((BitmapDrawable)drawable).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else if (drawable instanceof GlideBitmapDrawable) {
            shader = new BitmapShader(((GlideBitmapDrawable)drawable).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else if (drawable instanceof SquaringDrawable) {
            // The current drawable of a SquaringDrawable must be a GlideBitmapDrawable, or the
            // cast throws.
            shader = new BitmapShader(((GlideBitmapDrawable)drawable.getCurrent()).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }

        super.setImageDrawable(drawable);
    }

    @Override
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;

        // A fresh paint. onDraw sets antialiasing, width and style again, and applies borderColor
        // when it is non-zero.
        roundedBorderPaint = new Paint();
        roundedBorderPaint.setAntiAlias(true);
        roundedBorderPaint.setColor(this.borderColor);
        roundedBorderPaint.setStrokeWidth(borderWidth);
        roundedBorderPaint.setStyle(Paint.Style.STROKE);

        postInvalidate();
    }

    @Override
    public void setBorderWidth(int borderWidth) {
        // Treats the argument as dp: 2 at density 3.0 stores 6 pixels, and fractions are
        // truncated.
        this.borderWidth = (int)(borderWidth * getResources().getDisplayMetrics().density);

        postInvalidate();
    }
}
