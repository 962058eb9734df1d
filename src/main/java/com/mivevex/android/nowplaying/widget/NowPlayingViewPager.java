package com.mivevex.android.nowplaying.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of now-playing bars inside NowPlayingContainer.
 */
public class NowPlayingViewPager extends ViewPager {

    public NowPlayingViewPager(Context context) {
        super(context);
    }

    public NowPlayingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
