package app.ui.recyclerview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.shared.ui.NestedCoordinatorLayout;

/**
 * A helper for {@link RecyclerView}s nested in other scrolling containers, which uses a GestureDetector
 * to lock their parent container to the right scroll orientation.
 * This is done by returning false from {@link #onInterceptTouchEvent(RecyclerView, MotionEvent)} and
 * then using the gesture detector to determine if the {@link RecyclerView}'s parent should
 * continue holding the {@link MotionEvent}s for itself or if it should give them up.
 */
public class NestedScrollInterceptor extends GestureDetector.SimpleOnGestureListener implements RecyclerView.OnItemTouchListener {

  /**
   * Set by a disallow request from below; while true this listener stays out of the gesture.
   */
  public boolean disallowIntercept;
  public final GestureDetector gestureDetector;
  public RecyclerView recyclerView;
  /**
   * Null until the first scroll of a gesture picks a direction. It is reset on up or cancel, so
   * each gesture decides anew.
   */
  public Boolean scrollDirectionLock = null;
  public final int orientation;

  public NestedScrollInterceptor() {
    this(RecyclerView.HORIZONTAL);
  }

  public NestedScrollInterceptor(final int orientation) {
    this.orientation = orientation;
    gestureDetector = new GestureDetector(null, this);
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
    if (disallowIntercept) {
      return false;
    }
    final int action = e.getActionMasked();

    // recyclerView is set only during the detector call, so onScroll can query it. Outside that
    // call it is null, and onScroll then treats every direction as scrollable.
    recyclerView = rv;
    boolean onTouchEventHandled = gestureDetector.onTouchEvent(e);
    recyclerView = null;

    final boolean localChildScroll = onTouchEventHandled && action == MotionEvent.ACTION_MOVE;
    // An undecided lock counts as false, so parents keep intercepting until a direction is locked.
    final boolean scrollDirectionLock = this.scrollDirectionLock != null ? this.scrollDirectionLock : false;

    // The local container wants the events if it decides it can scroll with them.
    rv.getParent().requestDisallowInterceptTouchEvent(localChildScroll && scrollDirectionLock);

    // When the direct parent is a NestedCoordinatorLayout, the grandparent is held back the same
    // way, so the outer container does not take the gesture either.
    if (rv.getParent().getParent() != null && rv.getParent() instanceof NestedCoordinatorLayout) {
      final boolean nextParentChildScroll = onTouchEventHandled && action == MotionEvent.ACTION_MOVE;
      rv.getParent().getParent().requestDisallowInterceptTouchEvent(nextParentChildScroll && scrollDirectionLock);
    }

    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      this.scrollDirectionLock = null;
    }
    // Always false: the RecyclerView keeps its own events, and this listener only steers the
    // parents.
    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent e) {
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    this.disallowIntercept = disallowIntercept;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // claim that we can handle these events; they are only used to
    // decide which container should get them
    return true;
  }

  /**
   * The dominant axis of the first scroll wins. The lock is true only if that axis matches
   * orientation and something can scroll along it.
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

    // The distanceX && distanceY will be > 0 if the pointer is moving left or up respectively.
    boolean horizontalCanScroll = recyclerView == null || (recyclerView.canScrollHorizontally((int) distanceX));
    boolean verticalCanScroll = recyclerView == null || (recyclerView.canScrollVertically((int) distanceY));

    if (recyclerView != null && recyclerView.getParent() instanceof NestedCoordinatorLayout) {
      View parent = (CoordinatorLayout) recyclerView.getParent();
      CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();

      // Ask the next parent if it can scroll in a direction the recycler cannot
      horizontalCanScroll = horizontalCanScroll || parent.canScrollHorizontally((int) distanceX);
      verticalCanScroll = verticalCanScroll || parent.canScrollVertically((int) distanceY);

      if (parent.getParent() != null && parent.getParent() instanceof ViewPager) {
        ViewPager viewPager = (ViewPager) parent.getParent();

        horizontalCanScroll = horizontalCanScroll || ((viewPager.getLeft() > 0) && (viewPager.getRight() < viewPager.getWidth()));
        verticalCanScroll = verticalCanScroll || ((viewPager.getTop() > 0) && (viewPager.getTop() < viewPager.getHeight()));
      }

    }
    // Once set, the lock holds for the rest of the gesture even if the finger changes direction.
    if (scrollDirectionLock == null) {
      if (Math.abs(distanceX) > Math.abs(distanceY)) {
        // allow horizontal scrolling if the recycler wants to horizontally scroll.
        scrollDirectionLock = (orientation == RecyclerView.HORIZONTAL) && horizontalCanScroll;
      } else {
        // allow vertical scrolling if the recycler wants to vertically scroll.
        scrollDirectionLock = (orientation == RecyclerView.VERTICAL) && verticalCanScroll;

      }
    }
    // Returning true makes the detector report moves as handled, which onInterceptTouchEvent
    // relies on.
    return true;
  }
}
