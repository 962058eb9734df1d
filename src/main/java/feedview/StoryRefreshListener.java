package feedview;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

/**
 * Updates the story source on a swipe refresh and shows the spinner while the update runs. Only
 * the layout is held weakly; the story source is held strongly.
 */
public class StoryRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final WeakReference<SwipeRefreshLayout> layoutRef;
    public final StorySource storySource;

    public StoryRefreshListener(SwipeRefreshLayout layout, StorySource storySource) {
        this.layoutRef = new WeakReference<>(layout);
        this.storySource = storySource;
    }

    /**
     * The same refresh as a swipe, for callers such as scroll-to-top.
     */
    public void refresh() {
        onRefresh();
    }

    @Override
    public void onRefresh() {
        SwipeRefreshLayout layout = layoutRef.get();
        if (layout == null) {
            return;
        }
        // The spinner shows at once, before the update starts.
        layout.setRefreshing(true);

        storySource.updateStories()
            .addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable cause) {
                    // Failures are only logged; the spinner is still cleared below.
                    BCLog.UI_LOG.errorException(cause, message);
                }
            })
            .addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    // Read again, since the layout may be gone by the time the update ends.
                    SwipeRefreshLayout layout = layoutRef.get();
                    if (layout != null) {
                        layout.setRefreshing(false);
                    }
                }
            });
    }
}
