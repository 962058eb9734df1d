/*
 * Frame layout whose background is a speech bubble with an arrow at a bottom corner, on the left
 * by default or on the right when the pointsRight style attribute is true. applyBubbleStyle reads
 * that attribute, builds a BubbleDrawable scaled by the display density and sets it as the
 * background. The drawable's padding keeps children clear of the arrow and the rounded corners,
 * and draw rebuilds the outline from the current bounds on every call.
 */
package com.mivevex.android.shared.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.resources2.StyleableRes;

public class SpeechBubbleLayout extends FrameLayout {

    public SpeechBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBubbleStyle(context, attrs, 0, 0);
    }

    public final void applyBubbleStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Resources.Theme theme = context.getTheme();

        TypedArray ta = theme.obtainStyledAttributes(attrs, StyleableRes.speechBubbleLayout, defStyleAttr, defStyleRes);
        boolean pointsRight = ta.getBoolean(StyleableRes.pointsRight, false);
        // A TypedArray must be recycled after reading, so the value is copied to a local first.
        ta.recycle();

        BubbleDrawable bubbleDrawable = new BubbleDrawable(pointsRight);
        // All drawable dimensions are in dp and multiplied by this density; if it is not set, they
        // stay at the default 1.0, that is, raw pixels.
        bubbleDrawable.setDensity(context.getResources().getDisplayMetrics().density);
        this.setBackground(bubbleDrawable);
    }

    public static class BubbleDrawable extends Drawable {

        public final boolean pointsRight;
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public float density = 1.0f;

        public BubbleDrawable(boolean pointsRight) {
            this.pointsRight = pointsRight;
        }

        public final void setDensity(float density) {
            this.density = density;
        }

        @Override
        public void draw(Canvas canvas) {
            Path path = new Path();
            // At density 2 the arrow is 20 px wide and 30 px tall, and the corners have a 10 px
            // radius.
            final float arrowWidth = 10.0f * density;
            final float arrowHeight = 15.0f * density;
            final float cornerRadius = 5.0f * density;

            bounds.set(getBounds());
            // Insetting by half a dp keeps a 1 dp stroke centred on the edge inside the drawable's
            // bounds.
            bounds.inset(density / 2, density / 2);

            // The content box leaves arrowWidth free on the arrow side: with bounds from 1 to 199
            // at density 2 and pointsRight, content spans 1 to 179, and the arrow tip reaches 199.
            float contentL = bounds.left + (pointsRight ? 0.0f : arrowWidth);
            float contentR = bounds.right - (pointsRight ? arrowWidth : 0.0f);

            // Each corner rect is a square of side 2 * cornerRadius at its corner of the content
            // box, used as the oval for one quarter-circle arc.
            bottomLeftRect.set(contentL,
                    bounds.bottom - (cornerRadius * 2),
                    contentL + (cornerRadius * 2),
                    bounds.bottom);
            bottomRightRect.set(contentR - (cornerRadius * 2),
                    bounds.bottom - (cornerRadius * 2),
                    contentR,
                    bounds.bottom);

            topLeftRect.set(contentL,
                    bounds.top,
                    contentL + (cornerRadius * 2),
                    bounds.top + (cornerRadius * 2));
            topRightRect.set(contentR - (cornerRadius * 2),
                    bounds.top,
                    contentR,
                    bounds.top + (cornerRadius * 2));

            if (pointsRight) {
                // Right-pointing outline: from the arrow tip at the bounds' bottom-right, along
                // the bottom, clockwise round the bottom-left, top-left and top-right corners,
                // down the right side to arrowHeight above the bottom, then closed back to the
                // tip. The bottom-right corner gets no arc; the arrow takes its place.
                path.moveTo(bounds.right, bounds.bottom);
                path.lineTo(bottomLeftRect.right, bounds.bottom);
                path.arcTo(bottomLeftRect,
                        90,
                        90,
                        false);
                path.arcTo(topLeftRect,
                        180,
                        90,
                        false);
                path.arcTo(topRightRect,
                        270,
                        90,
                        false);
                path.lineTo(contentR, bounds.bottom - arrowHeight);

                path.close();

                // The right-pointing bubble is filled solid.
                fillPaint.setColor(0xFFE2F3F7);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, fillPaint);
            } else {
                // Left-pointing mirror: the tip is at the bottom-left, and the arcs run
                // counter-clockwise with negative sweeps round the bottom-right, top-right and
                // top-left corners before the left side returns toward the tip.
                path.moveTo(bounds.left, bounds.bottom);
                path.lineTo(bottomRightRect.left, bounds.bottom);
                path.arcTo(bottomRightRect,
                        90,
                        -90,
                        false);
                path.arcTo(topRightRect,
                        0,
                        -90,
                        false);
                path.arcTo(topLeftRect,
                        270,
                        -90,
                        false);
                path.lineTo(contentL, bounds.bottom - arrowHeight);

                path.close();

                // The left-pointing bubble is drawn as a 1 dp outline only, with no fill.
                fillPaint.setColor(0x28000000);
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(1.0f * density);
                canvas.drawPath(path, fillPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public boolean getPadding(Rect padding) {
            // View applies this as its padding when the drawable becomes its background: 12 dp on
            // every side plus 10 dp on the arrow side, rounded up. At density 1.5 that is 18 px
            // top and bottom and 33 px on the arrow side.
            padding.top = (int)Math.ceil(density * 12);
            padding.bottom = (int)Math.ceil(density * 12);
            padding.left = (int)Math.ceil(density * ((pointsRight ? 0 : 10) + 12));
            padding.right = (int)Math.ceil(density * ((pointsRight ? 10 : 0) + 12));
            return true;
        }

        @Override
        public int getOpacity() {
            // Reported as TRANSLUCENT because pixels outside the outline are transparent, so
            // whatever is behind must still be drawn.
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Scratch rectangles shared by draw, which overwrites them on every call.
         */
        public final RectF bottomLeftRect = new RectF();
        public final RectF bottomRightRect = new RectF();
        public final RectF topLeftRect = new RectF();
        public final RectF topRightRect = new RectF();
        public final RectF bounds = new RectF();
    }
}
