/*
 * Shows a divider only while the app bar is fully expanded and the linked RecyclerView is scrolled
 * away from its top. On attach, the RecyclerView and AppBarLayout are found in the parent view by
 * ids taken from XML attributes, and both get listeners. Scroll events and app bar offset changes
 * each call updateVisibility(), and the offset listener also moves the divider below the expanded
 * app bar. Both listeners are removed on detach.
 */
package com.mivevex.android.collection.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import styles.Styleables;

public class ScrollDivider extends View {

    public int appBarLayoutId;
    public int recyclerViewId;
    public boolean appBarExpanded;
    public int animationDuration;

    public RecyclerView recyclerView;
    public AppBarLayout appBarLayout;

    /**
     * This is the default passed to getResourceId, so an attribute left out of the XML reads as
     * this value and prevents registration on attach.
     */
    public final int noResourceId = -1;

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            onRecyclerScrolled(ScrollDivider.this);
        }
    };

    public final AppBarLayout.OnOffsetChangedListener offsetListener = (appBarLayout, offset) -> onAppBarOffsetChanged(appBarLayout, offset);

    // lifecycle

    public ScrollDivider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollDivider(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ScrollDivider(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);

        // get xml properties
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.ScrollDivider, 0, 0);
        try {
            // get layout resource ids
            recyclerViewId = a.getResourceId(0, noResourceId);
            appBarLayoutId = a.getResourceId(1, noResourceId);
        } finally {
            a.recycle();
        }

    }

    public final void register() {

        // hide divider initially
        appBarExpanded = false;
        // Starting hidden and collapsed means the divider stays hidden until the first offset
        // callback reports an offset of 0.
        setVisibility(GONE);

        // listen for scrolling and app bar offset changes
        recyclerView.addOnScrollListener(scrollListener);
        appBarLayout.addOnOffsetChangedListener(offsetListener);

        animationDuration = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (recyclerViewId != noResourceId && appBarLayoutId != noResourceId) {
            // Views are looked up only once and only inside this view's parent, so both ids must
            // belong to views within that parent.
            if (recyclerView == null || appBarLayout == null) {
                final ViewGroup parent = (ViewGroup) getParent();
                recyclerView = parent.findViewById(recyclerViewId);
                appBarLayout = parent.findViewById(appBarLayoutId);
            }
            register();
        } else {
            BCLog.ui.error("ScrollDivider requires an associated recyclerView and appBarLayout");
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
        }

    }

    public boolean isDividerNeeded() {
        // A zero scroll offset means the list is at its top, where no divider is needed.
        final boolean lowerThanToolbar = recyclerView.computeVerticalScrollOffset() != 0;
        return appBarExpanded && lowerThanToolbar;
    }

    // UI

    public final void show() {
        setVisibility(VISIBLE);
    }

    public final void hide() {
        setVisibility(GONE);
    }

    public final void updateVisibility() {
        // Visibility is changed only when the needed state differs from the current one.
        if (getVisibility() == GONE) {
            if (isDividerNeeded()) {
                show();
            }
        } else {
            if (!isDividerNeeded()) {
                hide();
            }
        }
    }

    // listeners

    public static void onRecyclerScrolled(ScrollDivider instance) {
        instance.updateVisibility();
    }

    private void onAppBarOffsetChanged(AppBarLayout appBarLayoutView, int verticalOffset) {
        // An offset of 0 means fully expanded; a partly collapsed bar, for example at offset -40,
        // counts as not expanded, so the margin drops to 0 and the divider hides.
        appBarExpanded = verticalOffset == 0;

        // while the app bar is fully expanded, the divider is placed below it
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // When the bar is expanded, the top margin equals the app bar height, so the divider sits
        // just under it.
        params.setMargins(0, appBarExpanded ? appBarLayout.getHeight() : 0, 0, 0);
        this.setLayoutParams(params);

        updateVisibility();
    }

}
