/*
 * Wraps a tab strip and shows a left and a right new-stories indicator when a tab with new stories
 * has scrolled off that side. While attached, it listens to the tab strip's scroll and global
 * layout events, and each one recomputes both indicators and fades them in or out. onFinishInflate
 * must find the tab strip before attach, because onAttachedToWindow registers the listeners on it.
 */
package com.mivevex.android.home.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import app.feed.StoryTab;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.google.android.material.tabs.TabLayout;

public class NewStoriesWrapperLayout extends RelativeLayout implements ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {

    public TellaTo tellaTo;
    public TabLayout tabLayout;

    public View newStoriesLeft;
    public View newStoriesRight;

    // array to hold output of getLocationOnScreen for more efficient re-use; don't re-alloc
    public int[] screenLocation = new int[2];

    public NewStoriesWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false for every touch, so the indicator's own touch handling still runs.
     */
    public static class NoopTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }

    public final void setIndicatorVisible(View indicator, boolean visible) {

        // The previous fade is kept in the view's tag under R.id.animation and cancelled first, so
        // the new fade is the only one changing alpha.
        ViewPropertyAnimatorCompat animator = (ViewPropertyAnimatorCompat) indicator.getTag(R.id.animation);
        if (animator != null) {
            animator.cancel();
        }

        // Only alpha changes over 300 ms, so a hidden indicator keeps its place in the layout.
        animator = ViewCompat.animate(indicator)
                .setDuration(300);

        if (visible) {
            animator.alpha(1f);
        } else {
            animator.alpha(0f);
        }

        indicator.setTag(R.id.animation, animator);
        animator.start();
    }

    public final void updateIndicators() {

        int nTabs = tabLayout.getTabCount();
        int tabStripWidth = tabLayout.getMeasuredWidth();
        View newCountIndicator;
        int newCount;
        int indicatorWidth;

        int newLeft = 0;
        int newRight = 0;

        // Counts tabs with new stories whose badge lies wholly left of screen x 0, or starts right
        // of the strip's width. Example: with a 720 px strip, a 20 px badge at x = -30 ends at -10
        // and counts left, and a badge at x = 730 counts right.
        for (int i = 0; i < nTabs; i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Every tab needs a custom view containing R.id.new_count, or this lookup fails.
            newCountIndicator = tab.getCustomView().findViewById(R.id.new_count);
            newCountIndicator.getLocationOnScreen(screenLocation);
            indicatorWidth = newCountIndicator.getMeasuredWidth();
            StoryTab storyTab = (StoryTab) tab.getTag();
            // Tabs without a StoryTab tag never count toward either side.
            if (storyTab != null) {
                newCount = storyTab.getNewCount();
                // screenLocation[0] is the x value of the left edge of newCountIndicator
                if ((screenLocation[0] + indicatorWidth < 0) && (newCount > 0)) {
                    newLeft++;
                }
                if ((screenLocation[0] > tabStripWidth) && (newCount > 0)) {
                    newRight++;
                }
            }
        }

        // Only whether any tab qualifies matters; the counts themselves are not shown.
        setIndicatorVisible(newStoriesLeft, newLeft != 0);
        setIndicatorVisible(newStoriesRight, newRight != 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so no recomputation runs for a detached
        // layout.
        tabLayout.getViewTreeObserver().addOnScrollChangedListener(this);
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        tabLayout.getViewTreeObserver().removeOnScrollChangedListener(this);
        tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        newStoriesLeft = findViewById(R.id.new_stories_left);
        newStoriesRight = findViewById(R.id.new_stories_right);
        // Each indicator gets its own listener that consumes nothing.
        newStoriesLeft.setOnTouchListener(new NoopTouchListener());
        newStoriesRight.setOnTouchListener(new NoopTouchListener());

        // Skipped in the layout editor, where the application context is not a TellaTo.
        if (!isInEditMode()) {
            // The cast requires the application context to be a TellaTo at run time.
            tellaTo = (TellaTo) getContext().getApplicationContext();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Layout passes and scrolls trigger the same recomputation, since either can move a badge
        // across an edge.
        updateIndicators();
    }

    @Override
    public void onScrollChanged() {
        updateIndicators();
    }
}
