/*
 * Slides a view in or out by animating its bottom margin between minus its height and zero.
 * hideAfterLayout must run first: it stores the laid-out height in a view tag and hides or shows
 * the view. Until that tag exists, showOrHide only records the requested state in another tag for
 * the layout callback to apply. While animating, the view is kept visible. Every frame notifies
 * the page observable with the pager view, and a reversal mid-run starts from the current margin.
 */
package app.support2;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.mivevex.android.R;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class PeekAnimation extends Animation {
    public static final BCLog LOG = BCLog.UI_LOG;

    public static int PEEK_DURATION = 250;

    public View view;
    public ViewGroup.MarginLayoutParams layoutParams;
    public int endMargin;
    public int startMargin;
    public boolean hideWhenDone = false;

    /**
     * Set once the final frame is applied, so later calls past the end leave margins and
     * visibility alone.
     */
    public boolean done = false;

    /**
     * Weak, so the animation does not keep the page or pager alive.
     */
    public WeakReference<Observable> observableRef;
    public WeakReference<View> viewRef;

    public static void showOrHide(View view, boolean show, Observable page, View pager) {
        if (view.getTag(R.id.item_tag_peek_height) == null) {
            view.setTag(R.id.item_tag_show_hide_after_peek, show);
        } else {
            boolean isVisible = view.getVisibility() == View.VISIBLE;
            Animation current = view.getAnimation();
            // An unfinished animation decides the effective state: the view counts as shown unless
            // that animation will hide it when done.
            PeekAnimation running = current instanceof PeekAnimation && !((PeekAnimation) current).done
                    ? (PeekAnimation) current : null;
            if (running != null) {
                isVisible = !running.hideWhenDone;
            }
            if (show != isVisible) {
                PeekAnimation animation = new PeekAnimation(view, page, pager);
                if (running != null) {
                    // Reverse the running animation from the current margin.
                    animation.hideWhenDone = !show;
                    // The view is visible during a run, so prepare set hideWhenDone to true; it is
                    // replaced by the requested direction, and the new run heads back to where the
                    // old one started.
                    animation.startMargin = animation.layoutParams.bottomMargin;
                    animation.endMargin = running.startMargin;
                }
                view.startAnimation(animation);
            }
        }
    }

    public static void hideAfterLayout(final View view, final Observable page, final View pager) {
        if (view == null) {
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = view.getHeight();
                view.setTag(R.id.item_tag_peek_height, height);
                // Removed at once, so the height is recorded from the first layout only.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Object show = view.getTag(R.id.item_tag_show_hide_after_peek);
                if (show instanceof Boolean) {
                    boolean isVisible = view.getVisibility() == View.VISIBLE;
                    // Showing animates in; hiding needs no animation and goes straight to GONE.
                    if (!show.equals(isVisible)) {
                        if (show.equals(true)) {
                            PeekAnimation animation = new PeekAnimation(view, page, pager);
                            view.startAnimation(animation);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // With no recorded request the view starts hidden.
                    view.setVisibility(View.GONE);
                }
            }
        });
    }

    public PeekAnimation(View view, Observable page, View pager) {
        prepare(view, PEEK_DURATION);

        observableRef = new WeakReference<>(page);
        viewRef = new WeakReference<>(pager);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (! done) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }

        if (interpolatedTime < 1f) {
            layoutParams.bottomMargin = startMargin + (int) ((endMargin - startMargin) * interpolatedTime);
            view.requestLayout();
        } else {
            if (! done) {
                layoutParams.bottomMargin = endMargin;
                view.requestLayout();

                if (hideWhenDone) {
                    view.setVisibility(View.GONE);
                }
                done = true;
            }
        }

        // Runs on every frame, including those after done, wrapping the pager in a ViewHolder.
        if (observableRef != null && observableRef.get() != null && viewRef != null && viewRef.get() != null) {
            observableRef.get().notifyObservers(new ViewHolder(viewRef.get()));
        }
    }

    public void prepare(View view, int duration) {
        setDuration(duration);
        this.view = view;

        layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        // A visible view animates out and a hidden one animates in.
        hideWhenDone = view.getVisibility() == View.VISIBLE;

        int viewHeight = view.getHeight();
        // A GONE view measures 0, so the height saved by hideAfterLayout is used instead.
        if (viewHeight == 0) {
            Object savedHeight = view.getTag(R.id.item_tag_peek_height);
            if (savedHeight instanceof Integer) {
                viewHeight = (Integer)savedHeight;
            }
        }

        // With height 120, a visible view goes from 0 to -120 and a hidden one from -120 to 0.
        startMargin = hideWhenDone ? 0 : -viewHeight;
        endMargin = -startMargin - viewHeight;
    }
}
