/*
 * Handles pull to refresh by showing the spinner, asking the story source to update, logging any
 * failure, and stopping the spinner once the update completes. The layout is held weakly and
 * fetched again in the callback, since it may be gone by then.
 */
package com.mivevex.android.home.widget;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

public class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    private final WeakReference<SwipeRefreshLayout> mRefresher;
    private final StorySource mStorySource;

    public SwipeRefreshListener(SwipeRefreshLayout refresher, StorySource storySource)
    {
        mRefresher = new WeakReference<>(refresher);
        mStorySource = storySource;
    }

    @Override
    public void onRefresh()
    {
        SwipeRefreshLayout refresher = mRefresher.get();
        // If the layout is already gone, no update is started.
        if (refresher != null)
        {
            refresher.setRefreshing(true);

            mStorySource.updateStories()
            .addFailureListener(new Promise.MainThreadFailureListener()
            {
                @Override
                public void onFailureOnMainThread(String message, Throwable err)
                {
                    // Failures are only logged here; nothing is shown to the user.
                    BCLog.UI_LOG.errorException(err, message);
                }
            })
            .addCompletionListener(new Promise.MainThreadCompletionListener()
            {
                @Override
                public void runOnMainThread()
                {
                    // Read again instead of capturing the outer local, so the callback does not
                    // keep the layout alive while the update runs.
                    SwipeRefreshLayout refresher = mRefresher.get();
                    if (refresher != null)
                    {
                        refresher.setRefreshing(false);
                    }
                }
            });
        }
    }
}
