/*
 * Takes the full offered width and exactly the status bar's height, so it can sit behind the
 * status bar. In the layout editor, where isInEditMode is true, it uses 22 dp instead.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.support2.LayoutMetrics;

public class StatusBarBackground extends View {

    public StatusBarBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int height = LayoutMetrics.getStatusBarHeight(getContext());

        if (isInEditMode()) {
            height = (int)(22 * getResources().getDisplayMetrics().density);
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
