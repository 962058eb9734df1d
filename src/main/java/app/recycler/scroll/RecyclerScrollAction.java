/*
 * Lets MonkeyMode exercise a RecyclerView. Once attached, this object is registered as a handler.
 * On each event it either smooth-scrolls to a random position or passes the event to a random
 * visible child's view holder, when that holder is itself a MonkeyHandler. The layout manager and
 * the view are both held weakly, and events do nothing once either is gone.
 */
package app.recycler.scroll;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

/**
 * Handle recycler scroll action with MonkeyMode
 */
public class RecyclerScrollAction implements MonkeyHandler {
    public final WeakReference<RecyclerView.LayoutManager> managerRef;
    public WeakReference<RecyclerView> viewRef;

    /**
     * The layout manager is fixed here; the view arrives later through attach.
     */
    public RecyclerScrollAction(RecyclerView.LayoutManager manager) {
        this.managerRef = new WeakReference<>(manager);
    }

    /**
     * Returns a value drawn by monkey.nextRandomInt, bounded by manager.getItemCount().
     */
    public static int scrollOffset(MonkeyMode monkey, RecyclerView.LayoutManager manager) {
        int maxOffset = manager.getItemCount();
        // The item count is used as the random bound, so an empty adapter passes 0.
        return monkey.nextRandomInt(maxOffset);
    }

    public void attach(RecyclerView recycler) {
        this.viewRef = new WeakReference<>(recycler);
        // viewRef is set before registering, which findTargetHolder and onMonkeyEvent rely on.
        MonkeyMode.getInstance().addHandler(this);
    }

    public void detach(RecyclerView view, RecyclerView.Recycler recycler) {
        // Must be called to unregister; the weak references do not remove this handler from
        // MonkeyMode.
        MonkeyMode.getInstance().removeHandler(this);
    }

    // Picks a random visible child and returns its holder
    public final RecyclerView.ViewHolder findTargetHolder(MonkeyMode monkey) {
        RecyclerView recycler = viewRef.get();
        RecyclerView.LayoutManager manager = managerRef.get();
        if (manager != null && recycler != null) {
            int childCount = manager.getChildCount();
            // Bounded by the layout manager's current child count, so only attached child views
            // are candidates.
            int childPos = monkey.nextRandomInt(childCount);
            View childView = manager.getChildAt(childPos);
            return recycler.getChildViewHolder(childView);
        }
        return null;
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkey) {
        RecyclerView.LayoutManager manager = managerRef.get();
        RecyclerView recycler = viewRef.get();
        if (manager != null && recycler != null) {
            // When shouldRun agrees, the event is spent on a scroll and no holder receives it.
            if (monkey.shouldRun("scrolling", 2000)) {
                manager.smoothScrollToPosition(recycler, null, scrollOffset(monkey, manager));
                return;
            }
            RecyclerView.ViewHolder holder = findTargetHolder(monkey);
            // Holders that do not implement MonkeyHandler ignore the event.
            if (holder instanceof MonkeyHandler) {
                ((MonkeyHandler)holder).onMonkeyEvent(monkey);
            }
        }
    }
}
