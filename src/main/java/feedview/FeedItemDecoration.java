package feedview;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed3.StoryViewHolder;
import app.stats.StatsController;

import com.mivevex.shared.data.Token;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.story.Story;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records one view stat per story token, checking the visible rows each time scrolling stops.
 */
public class FeedItemDecoration extends RecyclerView.OnScrollListener {

    /**
     * Kept in insertion order; it grows for as long as this listener lives.
     */
    public final Set<Token> seenTokens = new LinkedHashSet<>(20);

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Only idle states count, so stories flung past are not recorded.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            recordSeenStories(recyclerView, (LinearLayoutManager) recyclerView.getLayoutManager());
        }
    }

    public void recordSeenStories(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return;
        }
        for (int i = first; i <= last; i++) {
            View view = layoutManager.findViewByPosition(i);
            if (view == null) {
                continue;
            }
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof StoryViewHolder) {
                Story story = ((StoryViewHolder) holder).getStory();
                // Each story is recorded at most once per listener.
                if (story != null && !seenTokens.contains(story.getStoryToken())) {
                    String statName = FeedStory.viewStatForType(story.getStoryType());
                    if (statName != null) {
                        StatsController.getInstance().recordEvent(statName);
                    }
                    seenTokens.add(story.getStoryToken());
                }
            }
        }
    }
}
