/*
 * Draws slanted four-sided shapes that slide leftward across the view. Each shape is moved by an
 * ObjectAnimator on its left edge and replaced by a new shape entering from the right edge when
 * its animation ends, unless the state is STOPPED. render seeds PATH_COUNT shapes at random
 * positions, and the hue band depends on State. When the window stops being visible every animator
 * is cancelled, and reset is told whether the window is visible and not stopped.
 */
package com.mivevex.android.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WhizzyView extends PathView {

    public enum State { NORMAL, BUSY, STOPPED, PROBLEM };
    static final int PATH_COUNT = 7;
    static final int PATH_LIFETIME = 10000;	// in ms


    protected class WhizzyPathItem extends PathItem {
        /**
         * Current x offset of the path; the animator writes it through the "left" property, which
         * it reaches by reflection via the getter and setter.
         */
        float left;

        WhizzyPathItem(Path p, Paint a, float left) {
            super(p, a);
            this.left = left;
        }

        @SuppressWarnings("unused")
        public float getLeft() {
            return left;
        }

        @SuppressWarnings({"unused", "RedundantSuppression"})
        public void setLeft(float left) {
            // Moves the path by the difference; for example, going from 300 to 290 offsets it by
            // -10.
            float offset = left - this.left;
            path.offset(offset, 0);
            this.left = left;
            WhizzyView.this.postInvalidate();
        }
    }

    State state = State.STOPPED;
    List<Animator> animators = new ArrayList<Animator>(PATH_COUNT);

    public WhizzyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Affects only shapes created afterwards; existing shapes keep their color.
     */
    public void setState(State state) {
        this.state = state;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility != View.VISIBLE) {
            // cancel running animators when the window is no longer visible
            for (Animator a : animators) {
                a.cancel();
            }

            animators = new ArrayList<Animator>(PATH_COUNT);
        }

        reset(visibility == View.VISIBLE && state != State.STOPPED);
    }

    @Override
    protected void render(int left, int top, int width, int height) {
        if (state == State.STOPPED) {
            return;
        }

        for (int i = 0; i < PATH_COUNT; i++) {
            newWhizzyPath(true);
        }
    }

    protected WhizzyPathItem newWhizzyPath(boolean randomStart) {
        Paint p = new Paint();

        float h = 0.5f;

        if (state == State.NORMAL) {
            // h defaulted to .5
        } else if (state == State.BUSY) {
            h = 0.8f;
        } else if (state == State.PROBLEM) {
            h = 0.05f;
        }

        // Example: NORMAL starts at 0.5 and gains up to 0.05, giving a hue of 180 to 198 degrees.
        h += new Float(Math.random()) * 0.05f;
        h *= 360f;
        float s = 0.3f + new Float(Math.random()) * 0.3f;
        float v = 0.5f + new Float(Math.random()) * 0.3f;

        p.setColor(Color.HSVToColor(new float[]{h, s, v}));

        int boxWidth = getWidth();
        int boxHeight = getHeight();
        // For a height of 120 this gives 70, so the top edge starts 70 px to the right of the
        // bottom edge.
        int offsetLeft = Math.round(boxHeight / 1.714f);
        int width = Math.round(boxWidth * (0.2f + 0.4f * new Float(Math.random()).floatValue()));

        Path path = new Path();

        path.moveTo(0, boxHeight);
        path.lineTo(offsetLeft, 0);
        path.lineTo(offsetLeft + width, 0);
        path.lineTo(width, boxHeight);
        path.close();

        float left = boxWidth;
        float offset = 1;

        if (randomStart) {
            offset = new Float(Math.random());
            // Offset 0 puts the shape just past the left edge, and offset 1 puts it at the right
            // edge.
            left = -(offsetLeft + width) + (width + offsetLeft + boxWidth) * offset;
        }

        path.offset(left, 0);

        final WhizzyPathItem pi = new WhizzyPathItem(path, p, left);
        addPathItem(pi);

        // The target is 50 px beyond the point where the shape's rightmost corner clears the left
        // edge.
        final Animator a = ObjectAnimator.ofFloat(pi, "left", -(offsetLeft + width + 50));
        animators.add(a);

        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }
            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Posted so the list changes run on the UI thread; a shape already gone from paths
                // is not replaced.
                WhizzyView.this.post(new Runnable() {
                    public void run() {
                        animators.remove(a);
                        if (paths.remove(pi)) {
                            if (state != State.STOPPED) {
                                newWhizzyPath(false);
                            }
                        }
                    }
                });
            }
        });

        float duration = 8000 + 4000 * new Float(Math.random());

        if (randomStart) {
            // A random start scales its 8 to 12 second duration by its offset, so a shape that
            // begins partway across gets proportionally less time; new shapes wait up to 500 ms
            // before starting instead.
            duration *= offset;
        } else {
            a.setStartDelay(Math.round(Math.random() * 500));
        }

        a.setDuration(Math.round(duration));
        a.start();

        return pi;
    }
}
