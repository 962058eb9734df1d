package com.mivevex.android.shared.widget.recyclerview;

import android.content.Context;
import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * A LinearSmoothScroller that scrolls the target item to the top of the RecyclerView.
 */

public class TopSmoothScroller extends LinearSmoothScroller {

    public TopSmoothScroller(Context context, int targetPosition) {
        super(context);
        setTargetPosition(targetPosition);
    }

    @Override
    protected int getVerticalSnapPreference() {
        // SNAP_TO_START lines up the target's top edge with the RecyclerView's top edge as far as
        // scrolling allows, even when the item is already visible further down.
        return SNAP_TO_START;
    }
}
