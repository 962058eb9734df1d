/*
 * Frame layout that centres its first child horizontally on the whole display rather than within
 * its own bounds, and vertically within its own height. On each layout pass it reads the display
 * width and its own visible on-screen rectangle, then shifts the child left by the layout's screen
 * offset.
 */
package com.mivevex.android.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class CenterOnScreenLayout extends FrameLayout {

    public Rect visibleRect;
    public DisplayMetrics displayMetrics;


    public CenterOnScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        visibleRect = new Rect();

        initDisplayMetrics();
    }


    public final void initDisplayMetrics() {
        displayMetrics = new DisplayMetrics();
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // visibleRect.left is this view's left edge in screen coordinates; it converts the
        // display-centred position back into local coordinates.
        getGlobalVisibleRect(visibleRect);

        int newRight = right + visibleRect.left;
        int width = displayMetrics.widthPixels;

        View child = getChildAt(0);
        if (child == null) {
            super.onLayout(changed, visibleRect.left, top, newRight, bottom);
            return;
        }

        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();

        int actualLeft = (width - childWidth) / 2;
        int actualTop = (bottom - top - childHeight) / 2;
        // Falls back to normal FrameLayout placement when the centred child would run past
        // newRight.
        if (actualLeft + childWidth > newRight - visibleRect.left + visibleRect.left) {
            // width doesn't fit screen!
            super.onLayout(changed, visibleRect.left, top, newRight, bottom);
            return;
        }

        // For a 1080 px display, a 600 px child and a screen offset of 100, (1080 - 600) / 2 = 240
        // becomes 140 locally, so the child's left edge lands at 240 on screen.
        actualLeft -= visibleRect.left;

        child.layout(actualLeft, actualTop, actualLeft + childWidth, actualTop + childHeight);
    }
}
