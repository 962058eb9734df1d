package com.mivevex.android.band;

import android.widget.AbsListView;

import com.mivevex.android.band.model.BandFull;

/**
 * Interface for NuBand sub-fragments and the activity to communicate
 */
public interface NuBandFragment {
    /**
     * Each pager page implements this; the activity passes the band in and queries scroll
     * position.
     */
    public void setBand(BandFull band);
    public void scrollToTop();
    public void setScrollListener(AbsListView.OnScrollListener scrollListener);
    boolean isScrolledPastDetails();
    boolean isScrolledPastFollow();
}
