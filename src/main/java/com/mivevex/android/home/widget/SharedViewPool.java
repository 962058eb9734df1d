/*
 * One recycled view pool instance, created on the first getInstance call and returned to every
 * caller, so view holders can be reused across feed lists. reset empties the pool but keeps the
 * same instance for later callers.
 */
package com.mivevex.android.home.widget;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

public class SharedViewPool extends RecyclerView.RecycledViewPool
{
    private static SharedViewPool sInstance;

    private SharedViewPool()
    {
        // loading indicator views are never kept in the pool
        setMaxRecycledViews(R.id.feed_loading_indicator, 0);
    }

    public static SharedViewPool getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SharedViewPool();
        }

        return sInstance;
    }

    public static void reset()
    {
        if (sInstance != null)
        {
            sInstance.clear();
        }
    }

    @Override
    public void putRecycledView(RecyclerView.ViewHolder scrap)
    {
        super.putRecycledView(scrap);
    }
}
