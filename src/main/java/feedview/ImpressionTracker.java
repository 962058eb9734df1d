package feedview;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.StoryListAdapter;
import com.mivevex.android.home.event.StoriesUpdatedEvent;
import story.StoryGroupCollection;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Fetches older stories when the user scrolls near the end of the feed. It observes the story
 * source so that a StoriesUpdatedEvent (the home feed's StoryGroupCollection) re-enables fetching
 * after a fetch returned nothing.
 */
public class ImpressionTracker extends RecyclerView.OnScrollListener implements Observer
{
    private static final BCLog log = BCLog.UI_LOG;

    private static final int VISIBLE_THRESHOLD = 10;
    private static final int MAX_FAILURES = 2;

    private boolean mLoading = false;
    private int mFailureCount = 0;

    /**
     * These are weak references so the listener does not keep the layout manager or adapter alive.
     */
    private WeakReference<LinearLayoutManager> mLinearLayoutManager;
    private final WeakReference<StoryListAdapter> mAdapter;
    private boolean mNoMoreStories;

    public ImpressionTracker(LinearLayoutManager linearLayoutManager, StoryListAdapter adapter)
    {
        mLinearLayoutManager = new WeakReference<>(linearLayoutManager);
        mAdapter = new WeakReference<>(adapter);

        adapter.getStorySource().getEventTarget().addObserver(this);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        LinearLayoutManager llm = mLinearLayoutManager.get();
        final StoryListAdapter adapter = mAdapter.get();

        if (llm != null && adapter != null)
        {
            int totalItemCount = llm.getItemCount();
            int lastVisibleItem = llm.findLastVisibleItemPosition();

            // A fetch starts only if all of these hold: nothing is loading, the feed is not
            // exhausted, there are more than 4 groups, the last visible item is within 10 of the
            // end, and there have been fewer than 2 failures in a row. For example, with 50 items
            // and item 40 last visible, 50 - 40 = 10, so a fetch starts.
            if (!mLoading && !mNoMoreStories && adapter.getGroupCount() > 4 &&
                totalItemCount - lastVisibleItem <= VISIBLE_THRESHOLD && mFailureCount < MAX_FAILURES)
            {
                // Posting moves startLoading and its adapter update out of the scroll callback.
                recyclerView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startLoading();
                        adapter.getStorySource().fetchOlderStories()
                          .addSuccessListener(new Promise.MainThreadSuccessListener<Integer>()
                          {
                              @Override
                              public void onSuccessOnMainThread(Integer totalNewStories)
                              {
                                  doneLoading(totalNewStories > 0);
                              }
                          })
                          .addFailureListener(new Promise.MainThreadFailureListener()
                          {
                              @Override
                              public void onFailureOnMainThread(String message, Throwable err)
                              {
                                  errorLoading(err);
                              }
                          });
                    }
                });
            }
        }
    }

    private void startLoading()
    {
        mLoading = true;

        StoryListAdapter adapter = mAdapter.get();
        if (adapter != null)
        {
            adapter.setLoading(true);
        }
    }

    private void doneLoading(boolean mayHaveMore)
    {
        // Zero new stories marks the feed as exhausted until the next StoriesUpdatedEvent.
        mNoMoreStories = !mayHaveMore;
        mLoading = false;
        mFailureCount = 0;

        StoryListAdapter adapter = mAdapter.get();
        if (adapter != null)
        {
            adapter.setLoading(false);
        }
    }

    private void errorLoading(Throwable err)
    {
        log.warnException(err, "Error loading more stories");
        mLoading = false;
        // Once this reaches MAX_FAILURES, onScrolled never fetches again, because only a
        // successful fetch resets it.
        mFailureCount += 1;

        StoryListAdapter adapter = mAdapter.get();
        if (adapter != null)
        {
            adapter.setLoading(false);
        }
    }

    @Override
    public void update(Observable observable, Object o)
    {
        if (o instanceof StoriesUpdatedEvent || o instanceof StoryGroupCollection)
        {
            // Any story update clears the exhausted flag so scrolling can fetch again.
            mNoMoreStories = false;
        }
    }
}
