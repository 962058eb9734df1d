/*
 * Draws a filled chevron pointing left, right, up or down as a closed six-point path handed to the
 * DimmableView base class, and offers the same shape as a PathDrawable. The view's state lives in
 * direction, color and flipped. Every change goes through applyState, which checks the direction
 * and calls reset(true), and layoutChildren rebuilds the path from that state. Flipping reverses
 * the drawn direction and also sets the dimmed state.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import androidx.core.content.ContextCompat;

import app.resources.StyleableIds;
import app.ui.base.DimmableView;
import app.ui.base.PathDrawable;

public class ChevronView extends DimmableView {
    public String direction;
    public int color;
    public boolean flipped;

    /**
     * Defaults to left. The direction attribute is taken only when it names one of the four
     * directions.
     */
    public ChevronView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.color = -11184811;
        this.direction = "left";
        TypedArray attr = ctx.obtainStyledAttributes(attrs, StyleableIds.CHEVRON_VIEW, 0, 0);
        this.color = attr.getColor(0, -16777216);
        String dir = attr.getString(1);
        if(dir != null && (dir.equals("left") || dir.equals("right") || dir.equals("up") || dir.equals("down"))) {
            this.direction = dir;
        }

        attr.recycle();
        this.applyState(this.direction, this.color, false);
    }

    /**
     * When flipped, the drawn direction is the reverse of the stored one, while the direction
     * field itself keeps its configured value.
     */
    @Override
    public void layoutChildren(int l, int t, int w, int h) {
        Paint background = new Paint();
        background.setStyle(Paint.Style.FILL);
        background.setColor(this.color);
        this.setDimmed(this.flipped);
        String dir = this.direction;
        if(this.flipped) {
            if("left".equals(dir)) {
                dir = "right";
            } else if("right".equals(dir)) {
                dir = "left";
            } else if("up".equals(dir)) {
                dir = "down";
            } else if("down".equals(dir)) {
                dir = "up";
            }
        }

        Path p = new Path();
        float boxSize;
        // The arms run at 45 degrees and are w/5 thick across the stroke, hence inset = 0.707 *
        // w/5. The outline goes from the outer left through the apex to the outer right, then back
        // along the inner edge. For w = h = 100, quarter is 25 and inset about 14.14, so after the
        // h/2 shift the apex sits at y 10.86 and the outer arm ends at 60.86.
        if("up".equals(dir)) {
            boxSize = w;
            float quarter = boxSize / 4.0F;
            float inset = 0.707F * (boxSize / 5.0F);
            p.moveTo(0.0F, quarter - inset);
            p.lineTo(w / 2, -quarter - inset);
            p.lineTo(boxSize, quarter - inset);
            p.lineTo(boxSize - inset, quarter);
            p.lineTo(w / 2, -quarter + inset);
            p.lineTo(inset, quarter);
            p.close();
            p.offset(0.0F, h / 2);
        } else if("down".equals(dir)) {
            boxSize = w;
            float quarter = boxSize / 4.0F;
            float inset = 0.707F * (boxSize / 5.0F);
            p.moveTo(0.0F, -quarter + inset);
            p.lineTo(w / 2, quarter + inset);
            p.lineTo(boxSize, -quarter + inset);
            p.lineTo(boxSize - inset, -quarter);
            p.lineTo(w / 2, quarter - inset);
            p.lineTo(inset, -quarter);
            p.close();
            p.offset(0.0F, h / 2);
        } else if("left".equals(dir)) {
            boxSize = h;
            float quarter = boxSize / 4.0F;
            float inset = 0.707F * (boxSize / 5.0F);
            p.moveTo(quarter - inset, 0.0F);
            p.lineTo(-quarter - inset, h / 2);
            p.lineTo(quarter - inset, boxSize);
            p.lineTo(quarter, boxSize - inset);
            p.lineTo(-quarter + inset, h / 2);
            p.lineTo(quarter, inset);
            p.close();
            p.offset(w / 2, 0.0F);
        } else if("right".equals(dir)) {
            boxSize = h;
            float quarter = boxSize / 4.0F;
            float inset = 0.707F * (boxSize / 5.0F);
            p.moveTo(-quarter + inset, 0.0F);
            p.lineTo(quarter + inset, h / 2);
            p.lineTo(-quarter + inset, boxSize);
            p.lineTo(-quarter, boxSize - inset);
            p.lineTo(quarter - inset, h / 2);
            p.lineTo(-quarter, inset);
            p.close();
            p.offset(w / 2, 0.0F);
        }

        // Moves the shape from the local box into place at l, t.
        p.offset(l, t);
        p.setFillType(Path.FillType.WINDING);
        this.addPath(p, background);
    }

    /**
     * A null or unknown direction keeps the current one, while the color and flipped values still
     * change.
     */
    public void applyState(String direction, int color, boolean flipped) {
        if(direction != null && (direction.equals("left") || direction.equals("right") || direction.equals("up") || direction.equals("down"))) {
            this.direction = direction;
        }

        this.color = color;
        this.flipped = flipped;
        this.reset(true);
    }

    public void setColor(int color) {
        this.applyState(this.direction, color, this.flipped);
    }

    public void setFlipped(boolean flipped) {
        this.applyState(this.direction, this.color, flipped);
    }

    /**
     * Builds exactly the chevron geometry of ChevronView.layoutChildren, so an edit to one must be
     * mirrored in the other.
     */
    public static class ChevronDrawable extends PathDrawable {
        public int color;
        public String direction;
        public boolean flipped;

        /**
         * The color resource id is resolved to a color value once, at this point.
         */
        public ChevronDrawable(Context ctx, int colorId, String direction) {
            this(ContextCompat.getColor(ctx, colorId), direction);
        }

        /**
         * Unlike the view, this rejects an unknown direction with a RuntimeException, and a null
         * direction fails on equals. A new drawable starts unflipped.
         */
        public ChevronDrawable(int color, String direction) {
            this.color = color;
            if(direction.equals("right") || direction.equals("down") || direction.equals("up") || direction.equals("left")) {
                this.direction = direction;
                this.flipped = false;
            } else {
                throw new RuntimeException("Invalid direction: " + direction);
            }
        }

        @Override
        public void buildPaths(int l, int t, int w, int h) {
            Paint background = new Paint();
            background.setStyle(Paint.Style.FILL);
            background.setColor(this.color);
            this.setDimmed(this.flipped);
            String dir = this.direction;
            if(this.flipped) {
                if("left".equals(dir)) {
                    dir = "right";
                } else if("right".equals(dir)) {
                    dir = "left";
                } else if("up".equals(dir)) {
                    dir = "down";
                } else if("down".equals(dir)) {
                    dir = "up";
                }
            }

            Path p = new Path();
            float boxSize;
            if("up".equals(dir)) {
                boxSize = w;
                float quarter = boxSize / 4.0F;
                float inset = 0.707F * (boxSize / 5.0F);
                p.moveTo(0.0F, quarter - inset);
                p.lineTo(w / 2, -quarter - inset);
                p.lineTo(boxSize, quarter - inset);
                p.lineTo(boxSize - inset, quarter);
                p.lineTo(w / 2, -quarter + inset);
                p.lineTo(inset, quarter);
                p.close();
                p.offset(0.0F, h / 2);
            } else if("down".equals(dir)) {
                boxSize = w;
                float quarter = boxSize / 4.0F;
                float inset = 0.707F * (boxSize / 5.0F);
                p.moveTo(0.0F, -quarter + inset);
                p.lineTo(w / 2, quarter + inset);
                p.lineTo(boxSize, -quarter + inset);
                p.lineTo(boxSize - inset, -quarter);
                p.lineTo(w / 2, quarter - inset);
                p.lineTo(inset, -quarter);
                p.close();
                p.offset(0.0F, h / 2);
            } else if("left".equals(dir)) {
                boxSize = h;
                float quarter = boxSize / 4.0F;
                float inset = 0.707F * (boxSize / 5.0F);
                p.moveTo(quarter - inset, 0.0F);
                p.lineTo(-quarter - inset, h / 2);
                p.lineTo(quarter - inset, boxSize);
                p.lineTo(quarter, boxSize - inset);
                p.lineTo(-quarter + inset, h / 2);
                p.lineTo(quarter, inset);
                p.close();
                p.offset(w / 2, 0.0F);
            } else if("right".equals(dir)) {
                boxSize = h;
                float quarter = boxSize / 4.0F;
                float inset = 0.707F * (boxSize / 5.0F);
                p.moveTo(-quarter + inset, 0.0F);
                p.lineTo(quarter + inset, h / 2);
                p.lineTo(-quarter + inset, boxSize);
                p.lineTo(-quarter, boxSize - inset);
                p.lineTo(quarter - inset, h / 2);
                p.lineTo(-quarter, inset);
                p.close();
                p.offset(w / 2, 0.0F);
            }

            p.offset(l, t);
            p.setFillType(Path.FillType.WINDING);
            this.addPath(p, background);
        }
    }
}
