/*
 * Shows the player's track queue in a RecyclerView and keeps it in step with player notifications.
 * The list is built in onActivityCreated and rebuilt on resume when a queue exists. It is also
 * rebuilt on each track or queue change notification, through a post to the main looper. A track
 * change also scrolls to the current track, or to the end of an exhausted queue. Long-press drags
 * go through an ItemTouchHelper that applies each move to the player queue and then to the
 * adapter's list. The shared dragging flag suppresses refreshes and scrolling until the drag ends.
 * Taps and the menu are handed to QueueCallbacks. Observers are added in onResume and removed in
 * onDestroyView.
 */
package com.mivevex.android.nowplaying;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import activity.ActivityLogger;
import api.Controllers;
import app.stats.StatsController;
import app.ui.common.BaseFragment;
import com.mivevex.android.R;
import com.mivevex.android.view.ScrollControlLinearLayoutManager;
import com.mivevex.android.view.SwipeToRevealView;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.shared.util.WeakObservable;
import player.queue.TrackQueue;

import java.util.Observable;
import java.util.Observer;

/**
 * Track queue
 */
public class QueueFragment extends BaseFragment implements Observer {
    /**
     * A named observable the fragment joins in onResume and leaves in onDestroyView, alongside the
     * player state notifier.
     */
    private final WeakObservable queueEvents = new WeakObservable("queue-fragment");
    private Context context;

    private RecyclerView recyclerView;
    private QueueAdapter adapter;

    /**
     * Set from the first onMove of a drag until clearView; while it is true, update() drops change
     * notifications and scrollTo returns early, so the list under the user's finger is not rebuilt
     * or moved.
     */
    private boolean dragging;

    /**
     * Dragging is allowed up and down; swipe directions are 0, so rows are never swiped away.
     */
    private final ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            //record the drag once and hold back queue refreshes until it ends
            if (!dragging) {
                // Recorded only on the first move of a drag, because dragging is still false at
                // that point.
                StatsController.getInstance().recordEvent("queue_view_move_track");
            }
            dragging = true;
            TrackQueue queue = PlayerController.getInstance().getQueue();
            if (queue == null) {
                // Returning false tells ItemTouchHelper the move did not happen; dragging stays
                // true until clearView.
                return false;
            }

            // Only track rows take part in a move; any other holder pairing is refused.
            if (source instanceof QueueAdapter.SwipeableTrackHolder && target instanceof QueueAdapter.SwipeableTrackHolder) {
                QueueAdapter.SwipeableTrackHolder sourceHolder = (QueueAdapter.SwipeableTrackHolder) source;
                Integer fromPosition = sourceHolder.getQueueIndex();
                QueueAdapter.SwipeableTrackHolder targetHolder = (QueueAdapter.SwipeableTrackHolder) target;
                Integer toPosition = targetHolder.getQueueIndex();

                //apply the move to the player queue, then to the list
                PlayerController.getInstance().moveTrack(fromPosition, toPosition);
                // The item is taken out at the source's adapter position and reinserted at the
                // target's, and notifyItemMoved reports the same pair; the positions are read
                // before that notify call.
                QueueAdapter.QueueItem targetItem = adapter.getItems().get(source.getAdapterPosition());
                adapter.getItems().remove(source.getAdapterPosition());
                adapter.getItems().add(target.getAdapterPosition(), targetItem);
                adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

                //adjust position to match the swap
                sourceHolder.setQueueIndex(toPosition);
                // For example, dragging queue index 5 onto 3 leaves the source at 3 and the target
                // at 4, while dragging 3 onto 5 leaves the source at 5 and the target at 4.
                if (fromPosition > toPosition) {
                    targetHolder.setQueueIndex(toPosition + 1);
                } else {
                    targetHolder.setQueueIndex(toPosition - 1);
                }

                return true;
            }
            return false;
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // The drag is over, so notifications refresh the list again; nothing here refreshes
            // it, so the next notification does.
            dragging = false;

            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // We dont want anything to happen when a view is swiped
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return super.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // ItemTouchHelper asks this when checking for a swipe; each check closes any revealed
            // row in the "queue" group, and returning false keeps the helper from swiping.
            SwipeToRevealView.broadcastClose(getContext(), "queue");
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            //cannot drag object if it is not queue item
            if (!(viewHolder instanceof QueueAdapter.SwipeableTrackHolder)) {
                // Zero flags make every non-track row undraggable.
                return 0;
            } else {
                return super.getMovementFlags(recyclerView, viewHolder);
            }
        }

        // Keeps a dragged track from being dropped onto a row of another view type.
        @Override
        public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
            //sections may not overlap
            return current.getItemViewType() == target.getItemViewType();
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The highlight lasts while the finger is down; once released, including during the
            // settle animation, the row's look is reset.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            //change background while moving
            if (isCurrentlyActive && viewHolder instanceof QueueAdapter.SwipeableTrackHolder) {
                ((QueueAdapter.SwipeableTrackHolder) viewHolder).highlightView();
            }

            //reset background to normal
            if (!isCurrentlyActive && viewHolder instanceof QueueAdapter.SwipeableTrackHolder) {
                ((QueueAdapter.SwipeableTrackHolder) viewHolder).resetView();
            }
        }
    };

    /**
     * Built once per fragment and handed to each adapter created in onActivityCreated.
     */
    private final QueueAdapter.QueueActions adapterListener = new QueueCallbacks(this);


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so requireView returns the inflated queue layout.
        recyclerView = requireView().findViewById(R.id.queue_recycler_view);

        //define range of recycler view
        ScrollControlLinearLayoutManager manager = new ScrollControlLinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(manager);

        //attach helper to recycler view for dragging
        ItemTouchHelper helper = new ItemTouchHelper(dragCallback);
        helper.attachToRecyclerView(recyclerView);

        //attach adapter
        adapter = new QueueAdapter(adapterListener, helper);
        recyclerView.setAdapter(adapter);

        //scrol listener closes swipe view if user scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                SwipeToRevealView.broadcastClose(getContext(), "queue");
                // Close player pane if we scroll all the way to the top
                super.onScrollStateChanged(recyclerView, newState);
                // A settling fling that can no longer scroll up has reached the top, so the
                // now-playing view, if present, is collapsed.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if (!recyclerView.canScrollVertically(-1)) {
                        NowPlayingView nowPlayingView = Controllers.getNowPlayingController().getNowPlayingView();
                        if (nowPlayingView != null) {
                            nowPlayingView.setExpanded(false);
                        }
                    }
                }
            }
        });

        //populate view
        refreshQueue(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private void scrollToPlaying() {
        TrackQueue queue = PlayerController.getInstance().getQueue();
        // Scrolls only when the queue has tracks and either has a current index or is exhausted;
        // otherwise the list stays where it is.
        if ((queue != null) && (queue.size() > 0) && ((queue.getCurrentIndex() != null) || (queue.isExhausted()))) {
            scrollTo(queue);
        }
    }

    private void scrollTo(TrackQueue queue) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // No scroll during a drag, and none before a layout manager is set.
        if (dragging || layoutManager == null) {
            return;
        }
        if (queue.isExhausted()) {
            // Scroll to show last item in queue
            ActivityLogger.LOG.d("(ended) scroll to ", queue.size() + 1, "of", adapter.getItemCount());
            //update adapters record of queue size before we scroll
            adapter.setItemCount(adapter.getItemCount() - 1);
            // The adapter's item count drops by one before the scroll; with 10 queued tracks the
            // target position is 11.
            layoutManager.scrollToPositionWithOffset(queue.size() + 1, 0);
        } else if (queue.getCurrentIndex() != null){
            // Scroll to show current item in queue
            ActivityLogger.LOG.d("(updated) scroll to ", queue.size() + 1, "of", adapter.getItemCount());
            // The current index is used directly as the adapter position, with offset 0, which
            // places that row at the top.
            layoutManager.scrollToPositionWithOffset(queue.getCurrentIndex(), 0);
        }
    }

    private void refreshQueue(boolean scroll) {
        TrackQueue queue = PlayerController.getInstance().getQueue();

        // Open rows are closed before the data is replaced, so no revealed row is left over the
        // rebuilt list.
        SwipeToRevealView.broadcastClose(getContext(), "queue");
        // The adapter receives whatever the player returns, including null, along with the list's
        // current height.
        adapter.updateItems(queue, recyclerView.getHeight());

        // The scroll is posted so it runs after the updated items have been laid out.
        if (scroll) {
            //need to layout before scrolling
            new Handler(Looper.getMainLooper()).post(this::scrollToPlaying);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.queue_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // Removes both observers that onResume added.
        queueEvents.deleteObserver(this);
        PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void update(Observable o, Object payload) {
        if (payload instanceof PlayerStateNotifier.NotificationType) {
            PlayerStateNotifier.NotificationType notificationType = (PlayerStateNotifier.NotificationType) payload;
            // Only track and queue changes matter; the refresh is posted to the main looper, and
            // only a track change also scrolls.
            if (notificationType == PlayerStateNotifier.NotificationType.TRACK_CHANGED || notificationType == PlayerStateNotifier.NotificationType.QUEUE_CHANGED) {
                // Notifications that arrive during a drag are dropped, not deferred.
                if (!dragging) {
                    new Handler(Looper.getMainLooper()).post(() -> refreshQueue(notificationType == PlayerStateNotifier.NotificationType.TRACK_CHANGED));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        queueEvents.addObserver(this);
        // Subscribing in onResume pairs with the removal in onDestroyView.
        PlayerStateNotifier.getInstance().getObservable().subscribe(this);

        //ensure queue has been set before attempting to get populate view
        if (PlayerController.getInstance().getQueue() != null && recyclerView.getLayoutManager() != null) {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                refreshQueue(true);
            }
        }
    }
}
