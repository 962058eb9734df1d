package com.mivevex.android.shared.widget.recyclerview;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mivevex.android.shared.ui.NestedCoordinatorLayout;

/**
 * A OnItemTouchListener that can be attached to a RecyclerView to keep its parents from
 * intercepting touch events while the RecyclerView scrolls along its own axis.
 *
 * Use: Set this listener on a RecyclerView, specifying the direction of the RecyclerView's
 * scroll axis (RecyclerView.HORIZONTAL or RecyclerView.VERTICAL)
 *
 * e.g.,
 *      new DisableParentScrollListener(RecyclerView.VERTICAL);
 */

public class DisableParentScrollListener extends GestureDetector.SimpleOnGestureListener
        implements RecyclerView.OnItemTouchListener {

    private final GestureDetector mGestureDetector;
    private final int mTargetDirection;
    /**
     * Set when a child of the RecyclerView asks for no interception; while it is set, this
     * listener does nothing.
     */
    private boolean mDisallowIntercept;
    /**
     * Set only for the length of one detector call, so onScroll can query the view; it is null at
     * all other times.
     */
    private RecyclerView mRecyclerView;

    /**
     * When set, this indicates if the first onScroll call of the current gesture was along the
     * target axis and could be scrolled.
     */
    private Boolean mWasAlongTarget = null;

    /**
     * Create a DisableParentScrollListener that keeps parent views from intercepting touches
     * when the RecyclerView to which this listener is attached moves along the
     * specified recyclerScrollAxis.
     *
     * @param recyclerScrollAxis The direction that the RecyclerView to which this listener is
     *                           attached scrolls
     */
    public DisableParentScrollListener(int recyclerScrollAxis) {
        mTargetDirection = recyclerScrollAxis;
        mGestureDetector = new GestureDetector(null, this);
    }

    public DisableParentScrollListener() {
        // Defaults to a horizontally scrolling RecyclerView.
        this(RecyclerView.HORIZONTAL);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!mDisallowIntercept) {
            int action = e.getActionMasked();

            // Feed the gesture detector so onScroll() can record whether this gesture runs
            // along the target axis; only a move event counts as scrolling.
            mRecyclerView = rv;
            // The detector returns true for the down event and for scrolls, so requiring
            // ACTION_MOVE limits this to actual scroll moves.
            boolean wasTarget = mGestureDetector.onTouchEvent(e) && (action == MotionEvent.ACTION_MOVE);
            mRecyclerView = null;

            // Until onScroll runs in this gesture the flag is null and counts as false, so parents
            // may still intercept.
            boolean wasAlongTarget = mWasAlongTarget == null ? false : mWasAlongTarget;
            // This is recomputed on every move event, so a gesture whose first scroll left the
            // target axis lets the parent intercept until it ends.
            rv.getParent().requestDisallowInterceptTouchEvent(wasTarget && wasAlongTarget);

            // Inside a NestedCoordinatorLayout, tell the grandparent as well.
            if (rv.getParent().getParent() != null &&
                    rv.getParent() instanceof NestedCoordinatorLayout) {
                rv.getParent().getParent().requestDisallowInterceptTouchEvent(wasTarget &&
                        wasAlongTarget);
            }

            // Reset the next time the user lifts his finger.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Clearing the flag lets the next gesture decide its axis again.
                mWasAlongTarget = null;
            }
        }

        // We never intercept; the RecyclerView handles its own touches.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // NOP, since this listener lets the RecyclerView handle its own touch events.
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        mDisallowIntercept = disallowIntercept;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // All touch events are occurring on the view we're listening to, so we return true
        // always.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The flags are true when the RecyclerView can scroll in the drag direction, or when no
        // RecyclerView is set. The float distances are truncated to int before the check.
        boolean madeHorizontal = !(mRecyclerView != null &&
                !mRecyclerView.canScrollHorizontally((int) distanceX));
        boolean madeVertical = !(mRecyclerView != null &&
                !mRecyclerView.canScrollVertically((int) distanceY));

        // Take the parent's ability to scroll into account as well.
        if (mRecyclerView != null && mRecyclerView.getParent() instanceof NestedCoordinatorLayout) {

            CoordinatorLayout parent = (CoordinatorLayout) mRecyclerView.getParent();
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) mRecyclerView.getLayoutParams();

            // The parent is consulted only when the RecyclerView itself cannot move that way.
            if (!madeHorizontal) {
                madeHorizontal = parent.canScrollHorizontally((int)distanceX);
            }

            if (!madeVertical) {
                madeVertical = parent.canScrollVertically((int)distanceY);
            }

            // Inside a ViewPager, fall back on the pager's bounds.
            if (parent.getParent() != null && parent.getParent() instanceof ViewPager) {
                ViewPager pager = (ViewPager) parent.getParent();

                if (!madeHorizontal) {
                    madeHorizontal = pager.getLeft() > 0 && pager.getRight() < pager.getWidth();
                }

                if (!madeVertical) {
                    madeVertical = pager.getTop() > 0 && pager.getBottom() < pager.getHeight();
                }
            }
        }

        // Only the first onScroll of a gesture decides the axis; later calls keep that value until
        // up or cancel.
        if (mWasAlongTarget == null) {
            // Ties count as vertical. Example: distanceX 5 and distanceY -8 give a vertical move,
            // because 5 is not greater than 8.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                // Moving horizontally
                mWasAlongTarget = mTargetDirection == RecyclerView.HORIZONTAL && madeHorizontal;
            } else {
                // Moving vertically
                mWasAlongTarget = mTargetDirection == RecyclerView.VERTICAL && madeVertical;
            }
        }

        return true;
    }
}
