package com.mivevex.android.collection.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mivevex.android.R;

/**
 * Update the drawable state to support the 'NEW_ACTIVITY' state.
 */
public class SwitcherButton extends com.mivevex.android.shared.ui.SwitcherButton {
    /**
     * Merged into the drawable state so selectors can style buttons with new activity.
     */
    public static final int[] newActivityState = {R.attr.state_new_activity};
    public boolean isNew = false;

    public SwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, because mergeDrawableStates needs room for the added state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // Layout previews always show the new-activity state.
        if (isInEditMode() || isNew) {
            View.mergeDrawableStates(drawableState, newActivityState);
        }
        return drawableState;
    }

    public void setNewness(boolean state) {
        // Calls made while the button is detached update the flag and drawable state directly.
        if (!isAttachedToWindow()) {
            isNew = state;
            refreshDrawableState();
            return;
        }

        // The flag and drawable refresh run together on the view's message queue.
        post(() -> {
            isNew = state;
            refreshDrawableState();
        });
    }
}
