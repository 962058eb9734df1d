package com.mivevex.android.widget;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mivevex.android.R;
import com.mivevex.android.util.Promise;

import app.text2.AnimationEndListener;
import app.resources.StyleableIds;

/**
 * Loading indicator that is shown centered in the containing FrameLayout. Its visibility will try
 * to avoid short flashes by avoiding hiding it too soon after showing it.
 */
public class DelayedProgressOverlay extends FrameLayout {

    /**
     * hidePending and showPending keep each runnable from being posted more than once;
     * lastShowTime is -1 until a show has actually appeared.
     */
    public boolean hideRequested;
    public boolean showPending;
    public boolean hidePending;

    public long lastShowTime;

    public int showDelay;
    public boolean animateFade;
    public int fadeDuration;

    public DelayedProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Request that the view be hidden. This request will be observed at some time in the future,
     * but it may be delayed.
     */
    public void hide() {
        hideRequested = true;
        // Dropping the queued show means a show() followed by a quick hide() never makes the
        // overlay appear.
        removeCallbacks(showRunnable);
        showPending = false;
        // For example, if it was shown 100 ms ago, the hide is posted 150 ms later.
        long elapsedVisibilityTime = System.currentTimeMillis() - lastShowTime;
        // keep the overlay visible for at least 250 ms once shown
        if (elapsedVisibilityTime < 250L && lastShowTime != -1) {
            if (!hidePending) {
                postDelayed(hideRunnable, 250L - elapsedVisibilityTime);
                hidePending = true;
            }
        }
        else {
            // Never shown, or shown for 250 ms or more: fade out now and only go GONE once the
            // fade ends.
            animate().alpha(0).setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                }
            }).start();
        }
    }

    public final void initView(Context context, AttributeSet attrs) {
        Resources r = context.getResources();
        int progressSize = r.getDimensionPixelSize(R.dimen.fragment_loader_progress_size);
        ProgressBar progress = new ProgressBar(context);
        LayoutParams progressParams = new LayoutParams(progressSize, progressSize, Gravity.CENTER);
        progress.setLayoutParams(progressParams);
        addView(progress, progressParams);

        TypedArray a = r.obtainAttributes(attrs, StyleableIds.DelayedProgressOverlay);
        // Indices: 2 show delay (default 500), 0 whether to fade (default true), 1 fade duration
        // in ms (default 200).
        showDelay = a.getInt(2, 500);
        animateFade = a.getBoolean(0, true);
        fadeDuration = a.getInt(1, 200);
        a.recycle();
    }

    public final void cancelPendingCallbacks() {
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
        hidePending = false;
        showPending = false;
    }

    /**
     * Request that the view be shown. This request will be observed at some time in the future,
     * but it may be delayed.
     */
    public void show() {
        // Stays -1 until showRunnable really displays the overlay, so hide() before then does not
        // wait out the minimum time.
        lastShowTime = -1;
        hideRequested = false;
        removeCallbacks(hideRunnable);
        hidePending = false;
        if (!showPending) {
            postDelayed(showRunnable, showDelay);
            showPending = true;
        }
    }

    /**
     * Shows the overlay until the promise succeeds or fails.
     */
    public void waitFor(Promise<?> promise) {
        show();
        promise.addCompletionListener(new Promise.MainThreadCompletionListener() {
            @Override
            public void runOnMainThread() {
                hide();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drops any show or hide still queued so neither runs across an attach or detach.
        cancelPendingCallbacks();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelPendingCallbacks();
    }

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePending = false;
            lastShowTime = -1;
            animate().alpha(0).setDuration(fadeDuration).setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                }
            }).start();
        }
    };

    public final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showPending = false;
            // A hide requested after the show was posted wins, and the overlay stays hidden.
            if (!hideRequested) {
                lastShowTime = System.currentTimeMillis();
                setVisibility(VISIBLE);
                if (animateFade) {
                    // Starting at 0 also undoes the zero alpha left by an earlier fade-out.
                    setAlpha(0);
                    animate().alpha(1).setDuration(fadeDuration).setListener(null).start();
                } else {
                    setAlpha(1);
                }
            }
        }
    };
}
