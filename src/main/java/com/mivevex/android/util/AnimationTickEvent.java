package com.mivevex.android.util;

import android.view.View;

/**
 * Simple event class to notify any listeners when an animation has resulted in
 * a new frame being drawn.
 */
public class AnimationTickEvent {
    /**
     * Held exactly as passed to the constructor, with no null check.
     */
    private final View mChangedView;

    public AnimationTickEvent(View viewThatChanged) {
        mChangedView = viewThatChanged;
    }

    public View getChangedView() {
        return mChangedView;
    }
}
