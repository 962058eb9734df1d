package com.mivevex.android.nowplaying.widget;

import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;

/**
 * Package-private, so only types in this widget package can refer to it.
 */
interface NowPlayingNavigationStrategyView {

    /**
     * Updates the view in response to the navigation strategy change.
     *
     * @param strategy navigation strategy
     */
    void displayNavigationStrategy(NowPlayingNavigationStrategy strategy);
}
