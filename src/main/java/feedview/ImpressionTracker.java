package feedview;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.StoryListAdapter;
import story.StoryGroupCollection;
import story.StoryGroupList;

import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Fetches older stories when the user scrolls near the end of the feed. It observes the story
 * source, so that an update of the stories re-enables fetching after a fetch returned nothing.
 */
public class ImpressionTracker extends RecyclerView.OnScrollListener implements Observer {

    public static final int VISIBLE_THRESHOLD = 10;
    public static final int MAX_FAILURES = 2;

    public boolean loading = false;
    public int failureCount = 0;
    public boolean noMoreStories;

    /**
     * Weak references, so the listener does not keep the layout manager or adapter alive.
     */
    public final WeakReference<LinearLayoutManager> layoutManagerRef;
    public final WeakReference<StoryListAdapter> adapterRef;

    public ImpressionTracker(LinearLayoutManager layoutManager, StoryListAdapter adapter) {
        layoutManagerRef = new WeakReference<>(layoutManager);
        adapterRef = new WeakReference<>(adapter);

        adapter.getStorySource().getEventTarget().addObserver(this);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = layoutManagerRef.get();
        final StoryListAdapter adapter = adapterRef.get();
        if (layoutManager == null || adapter == null) {
            return;
        }

        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        // A fetch starts only while nothing is loading, the feed is not exhausted, there are more
        // than 4 groups, the last visible item is within 10 of the end and fewer than 2 fetches
        // in a row have failed.
        if (!loading && !noMoreStories && adapter.getGroupCount() > 4
                && totalItemCount - lastVisibleItem <= VISIBLE_THRESHOLD && failureCount < MAX_FAILURES) {
            // Posted, so the adapter is not changed inside the scroll callback.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    startLoading();
                    adapter.getStorySource().fetchOlderStories()
                        .addSuccessListener(new Promise.MainThreadSuccessListener<Integer>() {
                            @Override
                            public void onSuccessOnMainThread(Integer totalNewStories) {
                                doneLoading(totalNewStories != null && totalNewStories > 0);
                            }
                        })
                        .addFailureListener(new Promise.MainThreadFailureListener() {
                            @Override
                            public void onFailureOnMainThread(String message, Throwable cause) {
                                errorLoading(cause);
                            }
                        });
                }
            });
        }
    }

    public void startLoading() {
        loading = true;
        StoryListAdapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.setLoading(true);
        }
    }

    /**
     * Zero new stories marks the feed as exhausted until the stories are next updated.
     */
    public void doneLoading(boolean mayHaveMore) {
        noMoreStories = !mayHaveMore;
        loading = false;
        failureCount = 0;
        StoryListAdapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.setLoading(false);
        }
    }

    /**
     * Once MAX_FAILURES is reached no fetch starts again, because only a successful fetch resets
     * the count.
     */
    public void errorLoading(Throwable cause) {
        BCLog.UI_LOG.warnException(cause, "Error loading more stories");
        loading = false;
        failureCount += 1;
        StoryListAdapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.setLoading(false);
        }
    }

    @Override
    public void update(Observable observable, Object event) {
        // Any update of the stories clears the exhausted flag, so scrolling can fetch again.
        if (event instanceof StoryGroupCollection || event instanceof StoryGroupList) {
            noMoreStories = false;
        }
    }
}
