package com.mivevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its listener when the soft keyboard shows or hides: with the window
 * resizing for the keyboard, the layout's height shrinks by more than a quarter of the screen while
 * the keyboard is up. No file of the first commit defines it; written from its caller (nufeed
 * StoryActivity).
 */
public class SoftInputRelativeLayout extends RelativeLayout {

    public interface SoftInputShowHideListener {
        void onSoftInputVisibilityChanged(boolean showing);
    }

    private SoftInputShowHideListener mListener;
    private boolean mShowing;

    public SoftInputRelativeLayout(Context context) {
        super(context);
    }

    public SoftInputRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoftInputListener(SoftInputShowHideListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        boolean showing = screenHeight - h > screenHeight / 4;
        if (oldh != 0 && showing != mShowing) {
            mShowing = showing;
            if (mListener != null) {
                mListener.onSoftInputVisibilityChanged(showing);
            }
        }
    }
}
