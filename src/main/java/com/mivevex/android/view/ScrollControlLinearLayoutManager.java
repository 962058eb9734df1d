package com.mivevex.android.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Linear layout manager which allows scrolling of its view to be programmatically enabled or disabled.
 */
public class ScrollControlLinearLayoutManager extends LinearLayoutManager {

    /**
     * canScrollVertically() returns this field on each call, so a change applies at the next call
     * without replacing the manager.
     */
    public boolean scrollEnabled = true;

    public ScrollControlLinearLayoutManager(Context context) {
        super(context);
    }

    // scrolling is allowed only while enabled
    @Override
    public boolean canScrollVertically() {
        return scrollEnabled;
    }
}
