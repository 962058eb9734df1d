package com.mivevex.android.nowplaying.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the now-playing panel; swiping between its pages can be switched off while a drag
 * of the panel or an open queue row holds the touch.
 */
public class NowPlayingViewPager extends ViewPager {

    public boolean scrollEnabled = true;

    public NowPlayingViewPager(Context context) {
        super(context);
    }

    public NowPlayingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollEnabled && super.onTouchEvent(event);
    }
}
