/*
 * Gives a FrameLayout a speech-bubble background filled with a diagonal two-colour gradient. A
 * small triangular arrow sits on the top edge or, after setArrowBelow, on the bottom edge. The
 * layout only configures the drawable: it passes the display density at construction and forwards
 * the arrow's side and horizontal position. The drawable rebuilds the whole bubble path from its
 * bounds on every draw, so changes to side or offset show on the next redraw.
 */
package com.mivevex.android.collection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 *
 *  Layout for displaying the downloads onboarding message in a gradient speech bubble
 *
 */

public class DownloadsOnboardingGradientSpeechBubbleLayout extends FrameLayout {

    public DownloadsOnboardingGradientSpeechBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Density must be set before any setArrowOffset call, since that method scales by it;
        // setting it in the constructor guarantees that order.
        bubbleDrawable.setDensity(context.getResources().getDisplayMetrics().density);
        setBackground(bubbleDrawable);
    }

    public void setArrowBelow() {
        bubbleDrawable.setArrowBelow(true);
    }

    /**
     * The value becomes the distance from the body's left edge to the arrow's left base point,
     * after the adjustment made in the drawable.
     */
    public void setArrowOffset(int arrowOffset) {
        bubbleDrawable.setArrowOffset(arrowOffset);
    }

    SpeechBubbleDrawable bubbleDrawable = new SpeechBubbleDrawable();

    private static class SpeechBubbleDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bottomLeftCorner = new RectF();
        private final RectF bottomRightCorner = new RectF();
        private final RectF topLeftCorner = new RectF();
        private final RectF topRightCorner = new RectF();
        private final RectF bodyRect = new RectF();
        private float density = 1f;
        private boolean arrowBelow = false;
        /**
         * This default is used as is, without density scaling, until setArrowOffset is called.
         */
        private float arrowOffset = 100;

        public void setArrowBelow(boolean below) {
            arrowBelow = below;
        }

        /**
         * Sets the offset of the arrow in pixels.
         */
        public void setArrowOffset(int arrowOffset) {
            // Subtracts 3.5 dp and keeps at least 3 dp. With density 2, an offset of 50 becomes
            // max(43, 6) = 43, while an offset of 5 becomes max(-2, 6) = 6.
            this.arrowOffset = Math.max(arrowOffset - (3.5f * density), 3f * density);
        }

        private void setDensity(float density) {
            this.density = density;
        }

        @Override
        public boolean getPadding(Rect padding) {
            // Top and bottom padding are a fixed 7 pixels, not scaled by density. Left and right
            // padding are zero, so children may reach the bubble's side edges.
            padding.top = (int) Math.ceil(0 * density + 7);   //7 for arrow height
            padding.bottom = (int) Math.ceil(0 * density + 7);
            padding.left = (int) Math.ceil(0 * density);
            padding.right = (int) Math.ceil(0 * density);
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // The body is the bounds minus 10 pixels at top and bottom, then inset by half a
            // density unit on every side.
            bodyRect.set(getBounds().left, getBounds().top + 10, getBounds().right, getBounds().bottom - 10);

            bodyRect.inset(density / 2, density / 2);

            final float arrowHeight = 7 * density;
            // radius is the side of each corner's bounding box, so the rounded corners have a
            // radius of 3 dp. At density 2, arrowHeight is 14 px and each corner box is 12 px.
            final float radius = 2 * density * 3;

            // the top of the body
            final float top = bodyRect.top + arrowHeight;
            // top and bottom reserve an arrowHeight strip at each edge of the body, so the arrow
            // fits whichever side it is drawn on.
            final float startX = bodyRect.left;
            final float endX = bodyRect.right;
            // the bottom of the body after accounting for the size of the arrow
            final float bottom = bodyRect.bottom - arrowHeight;

            // calculate rect for the 4 circles
            bottomLeftCorner.set(startX, bottom - radius, startX + radius, bottom);
            bottomRightCorner.set(endX - radius, bottom - radius, endX, bottom);
            topLeftCorner.set(startX, top, startX + radius, top + radius);
            topRightCorner.set(endX - radius, top, endX, top + radius);

            final Path bubblePath = new Path();
            // The path starts at the body's bottom-left point. arcTo with forceMoveTo false joins
            // each arc to the current point with a straight line, so the corner arcs and arrow
            // lines form one connected outline.
            bubblePath.moveTo(bodyRect.left, bodyRect.bottom);

            // Angles count clockwise from the right, as Android does, and each sweep of -90 turns
            // counter-clockwise on screen. The outline runs bottom-left, bottom-right, top-right,
            // top-left.
            bubblePath.arcTo(bottomLeftCorner, 180, -90, false);
            if (arrowBelow) {
                // The lower arrow leaves the body's bottom edge and points down to a tip on
                // bodyRect.bottom. Its base runs from arrowOffset to arrowOffset + 2 × arrowHeight
                // with the tip centred; offset 43 and arrowHeight 14 give a base from 43 to 71 and
                // a tip at 57.
                bubblePath.lineTo(bodyRect.left + arrowOffset, bodyRect.bottom - arrowHeight);
                bubblePath.lineTo(bodyRect.left + arrowOffset + arrowHeight, bodyRect.bottom);
                bubblePath.lineTo(bodyRect.left + arrowOffset + (arrowHeight * 2f), bodyRect.bottom - arrowHeight);
            }
            bubblePath.arcTo(bottomRightCorner, 90, -90, false);

            bubblePath.arcTo(topRightCorner, 0, -90, false);
            if (!arrowBelow) {
                // Because the outline moves leftwards along the top, the upper arrow is traced in
                // reverse: from the far base point through the tip at bodyRect.top back to the
                // near one.
                bubblePath.lineTo(bodyRect.left + arrowOffset + (arrowHeight * 2f), bodyRect.top + arrowHeight);
                bubblePath.lineTo(bodyRect.left + arrowOffset + arrowHeight, bodyRect.top);
                bubblePath.lineTo(bodyRect.left + arrowOffset, bodyRect.top + arrowHeight);
            }
            bubblePath.arcTo(topLeftCorner, 270, -90, false);

            bubblePath.close();

            String startColor = "#816FF7";
            String endColor = "#30D4BB";

            // The gradient runs from (0, 10) to the body's width and height and mirrors beyond
            // those points; its coordinates ignore the left and top offsets of the bounds.
            LinearGradient gradient = new LinearGradient(0, 10, bodyRect.width(), bodyRect.height(),
                    Color.parseColor(startColor), Color.parseColor(endColor), Shader.TileMode.MIRROR);

            paint.setShader(gradient);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawPath(bubblePath, paint);

            canvas.clipPath(bubblePath);

        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because pixels outside the bubble path, including those around the
            // arrow, are left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
