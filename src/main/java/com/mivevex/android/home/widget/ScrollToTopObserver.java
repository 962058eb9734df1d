/*
 * Keeps a recycler view at the top when its adapter inserts items at position zero, so new items
 * show; inserts at other positions leave the scroll alone. The view is held weakly, so this
 * observer does not keep it alive.
 */
package com.mivevex.android.home.widget;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class ScrollToTopObserver extends RecyclerView.AdapterDataObserver
{
    private final WeakReference<RecyclerView> mRecyclerView;

    public ScrollToTopObserver(RecyclerView recyclerView)
    {
        mRecyclerView = new WeakReference<>(recyclerView);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount)
    {
        RecyclerView rv = mRecyclerView.get();
        if (rv != null && positionStart == 0)  // new stuff just got inserted at the top - make sure it shows
        {
            rv.scrollToPosition(0);
        }
    }
}
