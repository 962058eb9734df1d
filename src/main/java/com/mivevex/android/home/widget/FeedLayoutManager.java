package com.mivevex.android.home.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Lays out the feed's story rows in one list.
 */
public class FeedLayoutManager extends LinearLayoutManager
{
    public FeedLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }
}
