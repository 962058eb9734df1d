/*
 * CoordinatorLayout that also acts as a nested-scrolling child, so scrolls from its own scrolling
 * descendants are shared with an outer nested-scrolling parent. For each parent callback it
 * receives, the CoordinatorLayout behaviour runs first and the event is then forwarded through
 * scrollingChildHelper. Pre-scroll is the exception: there the outer parent consumes first and the
 * coordinator gets the remainder. Both the legacy and the typed callbacks are forwarded, with the
 * legacy ones treated as touch scrolls, and the NestedScrollingChild methods delegate to the
 * helper.
 */
package com.mivevex.android.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.mivevex.shared.util.BCLog;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedCoordinatorLayout extends CoordinatorLayout implements NestedScrollingChild {

    public static final BCLog LOG = BCLog.UI_LOG;

    /**
     * Holds the child-side nested-scroll state, including the outer parent. It is created in the
     * constructor before setNestedScrollingEnabled, which delegates to it.
     */
    public final NestedScrollingChildHelper scrollingChildHelper;


    public NestedCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollingChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * The typed variants call the helper overloads that take a scroll type, touch or non-touch,
     * and the helper keeps a separate outer parent for each type.
     */
    public boolean dispatchNestedPreScrollInternal(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        return scrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
    }

    public boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        return scrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type);
    }

    public boolean startNestedScrollForType(int axes, int type) {
        return scrollingChildHelper.startNestedScroll(axes, type);
    }

    public void stopNestedScrollForType(int type) {
        scrollingChildHelper.stopNestedScroll(type);
    }

    //region NestedScrollingParent passthru

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        boolean accepted = super.onStartNestedScroll(child, target, axes);
        // startNestedScroll sits left of ||, so it runs even when the coordinator already
        // accepted; the scroll counts as accepted if either side takes it.
        return startNestedScroll(axes) || accepted;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        boolean accepted = super.onStartNestedScroll(child, target, axes, type);
        return startNestedScrollForType(axes, type) || accepted;
    }

    @Override
    public void onStopNestedScroll(View target) {
        super.onStopNestedScroll(target);
        // Ends the outer parent's nested scroll after the coordinator's own stop handling.
        stopNestedScroll();
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
        super.onStopNestedScroll(target, type);
        stopNestedScrollForType(type);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // Let the parent consume first, pass the remainder to the coordinator and report the sum
        // of both.
        int[][] tempConsumed = new int[2][2];
        // Row 0 collects what the outer parent consumed and row 1 what the coordinator consumed;
        // new arrays start at zero. For dy = 30, the parent taking 10 leaves 20 for the
        // coordinator, and if the coordinator takes 15, consumed[1] reports 25.
        dispatchNestedPreScrollInternal(dx, dy, tempConsumed[0], null, type);

        super.onNestedPreScroll(target, dx - tempConsumed[0][0], dy - tempConsumed[0][1], tempConsumed[1], type);

        consumed[0] = tempConsumed[0][0] + tempConsumed[1][0];
        consumed[1] = tempConsumed[0][1] + tempConsumed[1][1];
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int[][] tempConsumed = new int[2][2];
        // Legacy overload: the same split as the typed one, run as a touch scroll.
        dispatchNestedPreScrollInternal(dx, dy, tempConsumed[0], null, ViewCompat.TYPE_TOUCH);

        super.onNestedPreScroll(target, dx - tempConsumed[0][0], dy - tempConsumed[0][1], tempConsumed[1], ViewCompat.TYPE_TOUCH);

        consumed[0] = tempConsumed[0][0] + tempConsumed[1][0];
        consumed[1] = tempConsumed[0][1] + tempConsumed[1][1];
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Forwards the consumed and unconsumed deltas exactly as received, after the coordinator's
        // behaviours have seen them.
        dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null, type);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        boolean handled = super.onNestedFling(target, velocityX, velocityY, consumed);
        // Both sides always see the fling, and the result is true if either handled it.
        return dispatchNestedFling(velocityX, velocityY, consumed) || handled;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        boolean handled = super.onNestedPreFling(target, velocityX, velocityY);
        // The outer parent is asked about the pre-fling even when the coordinator already handled
        // it.
        return dispatchNestedPreFling(velocityX, velocityY) || handled;
    }

    // endregion

    //region NestedScroll passthru

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        scrollingChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        // NestedScrollingChild entry points without a type use TYPE_TOUCH.
        return dispatchNestedPreScrollInternal(dx, dy, consumed, offsetInWindow, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }
    //endregion
}
