/*
 * A horizontal scroller that settles its scroll position after a touch lift or a fling, whenever
 * its first child implements Snapper. Each gesture goes through scheduleSnap, which starts a
 * java.util.Timer. The timer's background thread posts snapRunnable to a main-thread Handler so
 * the scroll changes on the UI thread. The flinging flag is set by a fast fling and cleared when
 * the snap runs, and it decides whether a touch lift may replace the pending timer. Scroll changes
 * are also reported to an optional OnScrollListener and to the snapper.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class BCHorizontalScrollView extends HorizontalScrollView {
    public interface OnOverScrollListener {

    }

    public interface OnScrollListener {
        void onScrolled(int scrollX);
    }

    /**
     * As used here, a positive computeSnapDelta scrolls left by that many pixels. isSnapEnabled
     * gates all scheduling, and updateSnap runs on every scroll change.
     */
    public interface Snapper {
        int computeSnapDelta(int scrollX, int width);

        boolean isSnapEnabled();

        int updateSnap();
    }


    public Snapper snapper;
    public float scrollOffset = 0.0F;
    public BCHorizontalScrollView.OnScrollListener scrollListener;
    public boolean flinging = false;
    public Timer snapTimer = null;

    public final Handler handler;
    /**
     * Runs on the main thread. A zero or negative delta leaves the position unchanged.
     */
    public final Runnable snapRunnable = new Runnable() {
        public void run() {
            if (BCHorizontalScrollView.this.snapper != null) {
                BCHorizontalScrollView.this.flinging = false;
                int delta = BCHorizontalScrollView.this.snapper.computeSnapDelta(BCHorizontalScrollView.this.getScrollX(), BCHorizontalScrollView.this.getWidth());
                if (delta > 0) {
                    BCHorizontalScrollView.this.smoothScrollBy(-delta, 0);
                }
            }

        }
    };

    public BCHorizontalScrollView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * With cancelPending, the existing timer is cancelled and replaced. Without it, any existing
     * timer stays, whether it has already fired or not, and nothing new is scheduled.
     */
    public void scheduleSnap(long millis, boolean cancelPending) {
        if (this.snapTimer != null && cancelPending) {
            this.snapTimer.cancel();
        } else if (this.snapTimer != null) {
            return;
        }

        this.snapTimer = new Timer();
        this.snapTimer.schedule(new TimerTask() {
            public void run() {
                BCHorizontalScrollView.this.handler.post(BCHorizontalScrollView.this.snapRunnable);
            }
        }, millis);
    }

    public final boolean canSnap() {
        if (this.snapper == null) {
            return false;
        }
        return this.snapper.isSnapEnabled();
    }

    public void fling(int velocity) {
        super.fling(velocity);
        if (!this.canSnap()) return;

        // Needs a first child. A fling slower than one child width per second snaps after 200 ms.
        // A faster one waits about as long as crossing the child takes, so a 2000 px child at 4000
        // px/s gives 500 ms, and the wait never exceeds 1000 ms.
        int childWidth = this.getChildAt(0).getWidth();
        int scrollX = Math.abs(velocity);
        if (scrollX < childWidth) {
            this.scheduleSnap(200L, true);
        } else {
            this.flinging = true;
            int childWidth2 = (int) (1000.0F * ((float) this.getChildAt(0).getWidth() / (float) velocity));
            this.scheduleSnap((long) Math.abs(childWidth2), true);
        }
    }

    public void onAnimationEnd() {
        super.onAnimationEnd();
    }

    public void onDetachedFromWindow() {
        // Stops both the timer and any snap already posted, so nothing scrolls a detached view.
        if (this.snapTimer != null) {
            this.snapTimer.cancel();
        }
        this.handler.removeCallbacks(this.snapRunnable);
        super.onDetachedFromWindow();
    }

    public void onFinishInflate() {
        super.onFinishInflate();
        // The snapper is picked up only here, from the first child after inflation.
        if (this.getChildAt(0) instanceof Snapper) {
            this.snapper = ((Snapper) this.getChildAt(0));
        }

    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            this.scrollListener.onScrolled(l);
        }

        if (this.snapper != null) {
            this.snapper.computeSnapDelta(l, this.getWidth());
            this.snapper.updateSnap();
        }

    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // On finger lift, resting exactly at the right end without a fling waits 1000 ms.
        // Otherwise the snap comes after 1 ms, but a running fling keeps its own pending timer.
        if (this.canSnap() && event.getAction() == MotionEvent.ACTION_UP) {
            if (this.getScrollX() + this.getWidth() == this.getChildAt(0).getWidth() && !this.flinging) {
                this.scheduleSnap(1000L, true);
            } else {
                this.scheduleSnap(1L, !this.flinging);
            }
        }

        return handled;
    }

    public void setOnOverScrollListener(OnOverScrollListener listener) {

    }

    public void setOnScrollListener(BCHorizontalScrollView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * A child with a spacer past its end: how far the viewport reaches into it, at most, and
     * whether it has one now (widget.MiniCollection).
     */
    public interface OverscrollBouncer {
        int getBounceBackAmount(int scrollPositionX, int viewportWidth);

        int getMaximumBounceBack();

        boolean isCurrentlyBouncable();
    }
}
