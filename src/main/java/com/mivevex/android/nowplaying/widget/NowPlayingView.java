package com.mivevex.android.nowplaying.widget;

import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;

/**
 * NowPlayingController keeps only a weak reference to the registered instance.
 */
public interface NowPlayingView {

    /**
     * Applies the current navigation strategy to the view.
     */
    void activateNavigationStrategy();

    /**
     * Sets the navigation strategy for the view.
     * @param strategy NowPlayingNavigationStrategy instance, may be null
     */
    void setNavigationStrategy(NowPlayingNavigationStrategy strategy);

    /**
     * NowPlayingController calls this after it starts navigation to a found track.
     */
    void hide();

    /**
     * Toggles whether the view is shown or hidden.
     */
    void toggleShow();

    /**
     * Whether the view is shown now.
     */
    boolean isShown();

    /**
     * Hides the view, with its animation or at once.
     */
    void close(boolean animate);
}
