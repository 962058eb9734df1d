/*
 * Contract for a fragment that can scroll back to its top, with or without animation.
 */
package com.mivevex.android.widget;

public interface ScrollToTopFragment {
    public void scrollToTop(boolean smooth);
}
