package app.refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.Controllers;
import com.mivevex.android.home.model.StorySource;

import feedview.StoryRefreshListener;

/**
 * Refresh listener of the message inbox: besides updating the stories, a refresh forgets which
 * messages were seen locally.
 */
public class SwipeRefreshStoryListener extends StoryRefreshListener {

    public SwipeRefreshStoryListener(SwipeRefreshLayout layout, StorySource storySource) {
        super(layout, storySource);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Runs as soon as the update starts, without waiting for it.
        Controllers.getMessageController().clearSeenMessages();
    }
}
