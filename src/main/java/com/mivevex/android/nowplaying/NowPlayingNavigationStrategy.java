package com.mivevex.android.nowplaying;

import com.mivevex.android.shared.player.Track;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface NowPlayingNavigationStrategy {

    /**
     * SOURCE retention drops this annotation at compile time. It marks ints meant to be SAME_PAGE
     * or DIFFERENT_PAGE.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface StrategyType {}

    /**
     * track on current view
     */
    int SAME_PAGE = 0;

    /**
     * track elsewhere in currently open app context
     */
    int DIFFERENT_PAGE = 1;

    /**
     * @return The navigation type for the given track
     */
    @StrategyType
    int getNowPlayingNavigationStrategy(Track track);
}
