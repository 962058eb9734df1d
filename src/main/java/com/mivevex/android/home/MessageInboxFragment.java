/*
 * Runs the inbox version of the home feed on top of FeedFragment, supplying its own layout and a
 * MessageInboxSwipeRefreshListener for pull-to-refresh. While resumed, it observes the messages
 * controller's event target. It registers in onResume and unregisters in onPause, so no inbox
 * events reach it while paused. Every update goes to the base class first. Then two inbox events
 * are routed to the adapter: a deleted message removes its story by parsed token, and a
 * mark-as-read redraws the list.
 */
package com.mivevex.android.home;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.mivevex.android.R;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.home.widget.MessageInboxSwipeRefreshListener;
import com.mivevex.android.home.widget.SwipeRefreshListener;
import com.mivevex.android.messaging.event.InboxMessageDeletedEvent;
import com.mivevex.android.messaging.event.InboxMessageMarkedAsReadEvent;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.generated.Controllers;

import java.util.Observable;
import java.util.Observer;

public class MessageInboxFragment extends FeedFragment implements Observer {
  private ItemTouchHelper mItemTouchHelper;
  private RecyclerView mRecyclerView;

  @Override
  int provideLayoutRes() {
    return R.layout.message_inbox_fragment;
  }

  @Override
  protected void configureRecyclerView(RecyclerView rv) {
    super.configureRecyclerView(rv);
    // Keeps the list that the base class has just configured, so later code in this class can
    // reach it.
    mRecyclerView = rv;
  }

  @Override
  protected SwipeRefreshListener buildSwipeRefreshListener(SwipeRefreshLayout swipeRefresh, StorySource storySource) {
    return new MessageInboxSwipeRefreshListener(swipeRefresh, storySource);
  }

  @Override
  public void onResume() {
    super.onResume();

    Controllers.messages().getEventTarget().addObserver(this);
  }

  @Override
  public void onPause() {
    super.onPause();

    Controllers.messages().getEventTarget().deleteObserver(this);
  }

  @Override
  public void update(Observable observable, Object data) {
    // The base class sees every event first; only the two inbox event types get extra handling
    // here, and any other type passes through.
    super.update(observable, data);

    if (data instanceof InboxMessageMarkedAsReadEvent) {
      handleMarkedAsReadEvent((InboxMessageMarkedAsReadEvent)data);
    } else if (data instanceof InboxMessageDeletedEvent) {
      handleDeletedEvent((InboxMessageDeletedEvent)data);
    }
  }

  private void handleDeletedEvent(InboxMessageDeletedEvent data) {
    HomeFeedAdapter adapter = getAdapter();

    // getAdapter can return null; the event is then dropped and nothing is removed.
    if (adapter != null) {
      // The event holds a raw token string, and FeedToken.parse turns it into the key the adapter
      // uses to find the story.
      adapter.removeStory(FeedToken.parse(data.getToken()));
    }
  }

  private void handleMarkedAsReadEvent(InboxMessageMarkedAsReadEvent data) {
    HomeFeedAdapter adapter = getAdapter();

    // The story stays in the adapter; it is only redrawn in its read state.

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
}
