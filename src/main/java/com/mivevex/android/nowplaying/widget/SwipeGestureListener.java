/*
 * Turns raw touch events into a swipe-down-to-dismiss gesture for one view. Callers pass every
 * MotionEvent to onTouchEvent, which hands it to a GestureDetector that calls back into this
 * listener. Scrolls drag the view down by setting its translationY, and mScrolling records that a
 * drag is under way, so the release can either hide the view or animate it back to zero. Downward
 * flings on an expanded view and confirmed single taps hide it directly.
 */
package com.mivevex.android.nowplaying.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mivevex.android.shared.util.Utils;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final SwipeGestureView mView;
    private final GestureDetector mGestureDetector;
    /**
     * Drag distance in pixels that the view must pass for a release to hide it instead of snapping
     * it back.
     */
    private final float mThresholdHeight;
    private boolean mScrolling;


    public SwipeGestureListener(SwipeGestureView view, float thresholdPixels) {
        mView = view;
        mThresholdHeight = thresholdPixels;
        mGestureDetector = new GestureDetector(view.getSwipingView().getContext(), this);
        mGestureDetector.setIsLongpressEnabled(false);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Release handling runs before the event reaches the detector, so it judges the drag by
        // the translation left by the last onScroll.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mScrolling) {
                // Example: with a threshold of 100, a release at translation 150 hides the view,
                // while one at 80 animates it back to 0.
                if (mView.getSwipingView().getTranslationY() > mThresholdHeight) {
                    mView.hide();
                    // reset the translation after a delay, if the view is still attached to a window
                    mView.getSwipingView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mView.getSwipingView().getWindowToken() != null) {
                                mView.getSwipingView().setTranslationY(0);

                            }
                        }
                    }, 300);
                } else {
                    mView.getSwipingView().animate().translationY(0).start();
                }
                mScrolling = false;
            }
        }
        return mGestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning true claims the gesture, so the detector goes on to report scrolls, flings and
        // taps for it.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        boolean fling = false;
        mScrolling = false;
        // Positive velocityY means a downward fling.
        if (velocityY > 0 && mView.isExpanded()) {
            mView.getSwipingView().setTranslationY(0);
            mView.hide();
            fling = true;
        }
        return fling;
    }

    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        mScrolling = false;
        mView.getSwipingView().setTranslationY(0);
        mView.hide();
        return true;
    }


    public boolean onScroll(MotionEvent firstDown, MotionEvent moveEvent, float vx, float vy) {
        mScrolling = true;
        // Raw screen coordinates are used, so the offset is the total drag from the first touch
        // and is not skewed by the view moving under the finger.
        float deltaY = moveEvent.getRawY() - firstDown.getRawY();
        mView.getSwipingView().setTranslationY(
                Utils.clamp(deltaY, 0, Float.MAX_VALUE));
        return true;
    }

    public interface SwipeGestureView {

        View getSwipingView();

        boolean isExpanded();

        void hide();

        void show();
    }

}
