package com.mivevex.android.nufeed.views;

import com.mivevex.android.home.widget.FeedPlayerView;

/**
 * Implemented by view holders which host a FeedPlayerView.
 */
public interface IPlayerHolder {

    /**
     * Lets callers reach the hosted player view without knowing the concrete holder type.
     */
    FeedPlayerView getPlayerView();

}
