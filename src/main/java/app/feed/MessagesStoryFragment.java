/*
 * Shows the inbox form of the home feed and keeps its list in step with message events. onResume
 * registers this fragment as an observer of the message controller's event source and may reload
 * the messages group, and onPause removes the registration. update routes each event either to a
 * full list redraw or to removal of one story by token. Both event handlers do nothing while no
 * adapter exists.
 */
package app.feed;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.Controllers;
import feedview.StoryRefreshListener;
import app.refresh.SwipeRefreshStoryListener;
import app.token.TextFlagPair;
import app.token.TextTokenHolder;
import com.mivevex.android.R;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.StoryGroup;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

/**
 * Inbox variant of the home feed. Between onResume and onPause it also observes the fan
 * controller for message updates and removals.
 */
public class MessagesStoryFragment extends HomeFeedFragment implements Observer
{
    /**
     * Set by attachScrollListener after the parent has done its own handling, and null until that
     * call.
     */
    public RecyclerView attachedRecyclerView;

    @Override
    public StoryRefreshListener createRefreshListener(SwipeRefreshLayout swipeRefreshLayout, StorySource source)
    {
        return new SwipeRefreshStoryListener(swipeRefreshLayout, source);
    }

    @Override
    public void attachScrollListener(RecyclerView recyclerView)
    {
        super.attachScrollListener(recyclerView);
        this.attachedRecyclerView = recyclerView;
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.message_inbox_fragment;
    }

    public final void onTokenEvent(TextTokenHolder holder)
    {
        StoryListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        // The holder's text is parsed into a feed token, and the adapter drops the story that
        // matches that token.
        String token = holder.getText();
        FeedToken feedToken = FeedToken.parse(token);
        adapter.removeStory(feedToken);
    }

    public final void onUpdateEvent(TextFlagPair textFlag)
    {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        // The pair's contents are not read, so any event of this type redraws the whole list.
        adapter.notifyDataSetChanged();
    }

    public void onPause()
    {
        super.onPause();

        // Undoes the registration made in onResume.
        Controllers.getMessageController().getEvents().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object event)
    {
        // The parent handles the event first, and then this class dispatches on its type. Events
        // of other types get no further handling here.
        super.update(observable, event);

        if (event instanceof TextFlagPair) {
            onUpdateEvent((TextFlagPair)event);
        } else if (event instanceof TextTokenHolder) {
            onTokenEvent((TextTokenHolder)event);
        }
    }

    public void onResume()
    {
        super.onResume();

        Controllers.getMessageController().getEvents().addObserver(this);

        // Poll for new messages now.
        final Collection<StoryGroup> storyGroups = Controllers.getHomeFeedController().getVisibleGroups();
        // Only the first visible group is checked. If the visible groups are null or empty, or the
        // first one is not named messages, no load starts.
        if ((storyGroups != null) && !storyGroups.isEmpty()) {
            StoryGroup firstGroup = storyGroups.iterator().next();
            String firstName = firstGroup.getName();
            if ("messages".equals(firstName)) {
                Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
            }
        }
    }
}
