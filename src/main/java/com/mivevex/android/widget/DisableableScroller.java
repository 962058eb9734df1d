package com.mivevex.android.widget;

/**
 * An interface for widgets that support programmatic disabling of scrolling.
 */
public interface DisableableScroller {
    /**
     * Disable/Enable scrolling for this widget.
     */
    void requestDisableScrolling(boolean disabled);
}
