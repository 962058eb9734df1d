package com.mivevex.android.nufeed.views;

import com.mivevex.android.widget.feed.FeedPlayerView;

/**
 * Implemented by view holders which host a FeedPlayerView.
 */
public interface IPlayerHolder {

    /**
     * Lets callers reach the hosted player view without knowing the concrete holder type.
     */
    FeedPlayerView getPlayerView();

}
