package com.mivevex.android.widget.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view whose owner snaps it: while flingable it flings as usual; otherwise a
 * fling is handed to the ScrollToNextViewListener with its velocity (the owner scrolls to the next
 * or previous view). When a drag ends without a fling, the ScrollerFinishedListener is told, so the
 * owner can settle on a view. No file of the first commit defines it; written from its caller
 * (nufeed CollectionScrollerHolder).
 */
public class SnappableHorizontalScrollView extends HorizontalScrollView {

    public interface ScrollerFinishedListener {
        void onScrollFinished(View v);
    }

    public interface ScrollToNextViewListener {
        void onScrollToNextView(SnappableHorizontalScrollView v, int velocity);
    }

    private ScrollerFinishedListener mScrollerFinishedListener;
    private ScrollToNextViewListener mScrollToNextViewListener;
    private boolean mFlingable = true;
    private boolean mFlung;

    public SnappableHorizontalScrollView(Context context) {
        super(context);
    }

    public SnappableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollerFinishedListener(ScrollerFinishedListener listener) {
        mScrollerFinishedListener = listener;
    }

    public void setScrollToNextViewListener(ScrollToNextViewListener listener) {
        mScrollToNextViewListener = listener;
    }

    public void setFlingable(boolean flingable) {
        mFlingable = flingable;
    }

    @Override
    public void fling(int velocityX) {
        mFlung = true;
        if (mFlingable) {
            super.fling(velocityX);
        } else if (mScrollToNextViewListener != null) {
            mScrollToNextViewListener.onScrollToNextView(this, velocityX);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mFlung = false;
        }
        boolean handled = super.onTouchEvent(ev);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !mFlung && mScrollerFinishedListener != null) {
            mScrollerFinishedListener.onScrollFinished(this);
        }
        return handled;
    }
}
