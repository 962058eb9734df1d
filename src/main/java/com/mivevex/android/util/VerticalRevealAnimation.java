/*
 * Slides a view in or out vertically by animating its bottom margin between 0 and minus its
 * height, and sets the view to GONE when a hide finishes. The direction is fixed when the
 * animation is built, from the view's current visibility. prepare adds a one-shot layout listener
 * that stores the measured height in a view tag and carries out any show or hide state that apply
 * stored before layout. apply either stores that state or starts an animation when visibility must
 * change. An optional Observable gets an AnimationTickEvent on every frame.
 */
package com.mivevex.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.mivevex.android.R;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class VerticalRevealAnimation extends Animation {
    private static final BCLog log = BCLog.UI_LOG;

    /**
     * Weak references keep the container and observable from being held alive by a running
     * animation.
     */
    private WeakReference<View> mViewContainer;

    public static final boolean DEBUG_REVEAL = false;

    public static int DEFAULT_DURATION = 250;
    private int mMarginStart;
    private int mMarginEnd;
    private boolean mWeAreHiding = false;
    private boolean mWasEndedAlready = false;

    private ViewGroup.MarginLayoutParams mViewLayoutParams;

    private View mAnimatedView;
    private WeakReference<Observable> mObservableToNotify;

    public VerticalRevealAnimation(View view) {
        setup(view, DEFAULT_DURATION);
    }

    public VerticalRevealAnimation(View view, int durationMillis) {
        setup(view, durationMillis);
    }

    public VerticalRevealAnimation(View view, Observable observableToNotify, View viewContainer) {
        setup(view, DEFAULT_DURATION);
        mObservableToNotify = new WeakReference<>(observableToNotify);
        mViewContainer = new WeakReference<>(viewContainer);
    }

    protected void setup(View view, int durationMillis) {
        setDuration(durationMillis);
        mAnimatedView = view;
        // The view must have MarginLayoutParams, or the cast throws; the same params object is
        // then changed on every frame.
        mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        mWeAreHiding = view.getVisibility() == View.VISIBLE;

        // fall back to the height measured by prepare() when the view has not been laid out
        int viewHeight = view.getHeight();
        if (viewHeight == 0) {
            Object heightObj = view.getTag(R.id.item_tag_peek_height);
            if (heightObj instanceof Integer) {
                viewHeight = ((Integer)heightObj).intValue();
            }
        }

        // For a height of 120, hiding goes from 0 to -120, and showing goes from -120 to -120 -
        // (-120) = 0.
        mMarginStart = !mWeAreHiding ? 0 - viewHeight : 0;
        mMarginEnd = -viewHeight - mMarginStart;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);

        // A GONE view being shown becomes visible on the first frame; after the end step this
        // check stops, so a hidden view stays GONE.
        if (!mWasEndedAlready && mAnimatedView.getVisibility() != View.VISIBLE) {
            mAnimatedView.setVisibility(View.VISIBLE);
        }

        if (interpolatedTime < 1.0f) {
            // Showing with a height of 120 at time 0.5 gives -120 + (int)(120 * 0.5) = -60.
            int bottomMargin = mMarginStart + (int)((mMarginEnd - mMarginStart) * interpolatedTime);
            mViewLayoutParams.bottomMargin = bottomMargin;
            mAnimatedView.requestLayout();
        } else if (!mWasEndedAlready) {
            mViewLayoutParams.bottomMargin = mMarginEnd;
            mAnimatedView.requestLayout();
            if (mWeAreHiding) {
                mAnimatedView.setVisibility(View.GONE);
            }
            mWasEndedAlready = true;
        }

        // Notifies only while both the observable and the container are still reachable.
        if (mObservableToNotify != null && mObservableToNotify.get() != null && mViewContainer != null && mViewContainer.get() != null) {
            mObservableToNotify.get().notifyObservers(new AnimationTickEvent(mViewContainer.get()));
        }
    }

    public static void prepare(final View v, final Observable observableToNotify, final View viewContainer) {
        if (v != null) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int viewHeight = v.getHeight();
                    // The stored height is what setup falls back on, and its presence is what
                    // apply checks.
                    v.setTag(R.id.item_tag_peek_height, viewHeight);

                    // Removed straight away, so the listener handles only the first layout pass.
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Object peekAfter = v.getTag(R.id.item_tag_show_hide_after_peek);
                    // With no stored request the view is hidden without animation; a stored true
                    // on a hidden view animates it in, and a stored false on a visible view sets
                    // it to GONE.
                    if (peekAfter instanceof Boolean) {
                        boolean isVisible = v.getVisibility() == View.VISIBLE;
                        if (!peekAfter.equals(isVisible)) {
                            if (peekAfter.equals(Boolean.TRUE)) {
                                v.startAnimation(new VerticalRevealAnimation(v, observableToNotify, viewContainer));
                            } else {
                                v.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public static void apply(View v, boolean show, Observable observableToNotify, View viewContainer) {
        // A missing height tag means prepare's listener has not run yet.
        if (v.getTag(R.id.item_tag_peek_height) == null) {
            // not laid out yet - remember the requested state for prepare()
            v.setTag(R.id.item_tag_show_hide_after_peek, Boolean.valueOf(show));
        } else {
            boolean isVisible = v.getVisibility() == View.VISIBLE;
            if (show != isVisible) {
                // The new animation shows or hides based on the current visibility, which is the
                // opposite of show here.
                v.startAnimation(new VerticalRevealAnimation(v, observableToNotify, viewContainer));
            }
        }
    }
}
