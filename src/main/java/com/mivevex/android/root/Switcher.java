/*
 * A tab bar ButtonGroup that joins MonkeyMode while its window is visible and, when allowed,
 * clicks a random child button.
 */
package com.mivevex.android.root;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mivevex.android.shared.ui.ButtonGroup;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

public class Switcher extends ButtonGroup implements MonkeyHandler {
    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Layout previews skip the MonkeyMode singleton.
        if (isInEditMode()) {
            return;
        }

        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            MonkeyMode.getInstance().removeHandler(this);
        } else {
            MonkeyMode.getInstance().addHandler(this);
        }
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkey) {
        // Picks a child at random; an empty group does nothing.
        if (monkey.shouldRun("switcher_tab_change", 10000)) {
            int childCount = getChildCount();
            if (childCount > 0) {
                View childAt = getChildAt(monkey.nextRandomInt(childCount));
                childAt.callOnClick();
            }
        }
    }
}
