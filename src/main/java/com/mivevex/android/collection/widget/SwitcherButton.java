package com.mivevex.android.collection.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.mivevex.android.R;

/**
 * Extends the shared SwitcherButton to allow for optional styles in the Collection context
 */

public class SwitcherButton extends com.mivevex.android.shared.SwitcherButton {

    // model

    public static final int[] newActivityState = {R.attr.state_new_activity};

    /**
     * Adds state_new_activity to the drawable state while true.
     */
    public boolean newActivity = false;


    //**- lifecycle -**//

    public SwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //**- ui -**//

    // Adds the new activity state to the drawable state array created for the button state
    // (always in edit mode) and returns the updated array

    @Override
    public int[] onCreateDrawableState(int extraSpace) {

        // Asks for one extra slot so that newActivityState fits when merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        // Always merged in edit mode, so layout previews show the new-activity look.
        if (isInEditMode() || newActivity) {
            mergeDrawableStates(drawableState, newActivityState);
        }

        return drawableState;
    }

    private void applyNewness(boolean newness) {
        newActivity = newness;
        refreshDrawableState();
    }

    //**- properties -**//

    public void setNewness(boolean newness) {
        // Calls made while detached are applied directly to newActivity.
        if (!isAttachedToWindow()) {
            applyNewness(newness);
            return;
        }
        // Posted so the state change and drawable refresh run on the view's message queue.
        post(() -> applyNewness(newness));
    }

}
