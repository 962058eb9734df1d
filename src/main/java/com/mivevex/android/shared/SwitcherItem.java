package com.mivevex.android.shared;

import android.view.View;

/**
 * Implemented by views placed directly in a Switcher. getId() is the key Switcher looks items up
 * and selects by.
 */
public interface SwitcherItem {


    /**
     * Notified when a switcher item is tapped twice.
     */
    public interface OnDoubleTapListener {
        boolean onDoubleTap(View view);
    }

    void setOnClickListener(View.OnClickListener l);

    void setOnDoubleTapListener(OnDoubleTapListener l);

    void setSelected(boolean selected);

    int getId();
}
