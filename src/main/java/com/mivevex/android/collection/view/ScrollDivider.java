/*
 * Keeps a divider line under an AppBarLayout and shows it only when the app bar is fully expanded
 * and the linked RecyclerView is scrolled away from its top. The two views are named by IDs from
 * layout attributes and looked up as siblings when the divider is attached. After that, scroll and
 * offset listeners both recompute visibility through updateVisibility. The offset listener also
 * moves the divider down to the bottom of the expanded app bar.
 */
package com.mivevex.android.collection.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import app.resources.StyleableIds;

/**
 * A super simple view that handles pinning itself to appBarLayout.bottom.
 * Provide the IDs for an associated appBarLayout and recyclerView, and
 * this divider will hide whenever either:
 * 1) the appBarLayout is not at its top offset, or
 * 2) the recyclerView is scrolled to its top.
 *
 * NB: Hiding sets the visibility to GONE.
 */
public class ScrollDivider extends View {
    /**
     * Used as the default when an ID attribute is absent, and checked on attach to skip all setup.
     */
    public final int noId = -1;
    public int recyclerViewId;
    public int appBarLayoutId;
    public RecyclerView recyclerView;
    public AppBarLayout appBarLayout;
    /**
     * Set only by the offset listener, and reset to false when the listeners are attached, so the
     * divider stays hidden until the app bar first reports its offset.
     */
    public boolean atTop;
    public int animDuration;

    public ScrollDivider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ScrollDivider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Index 0 of the styleable set is the RecyclerView ID and index 1 the AppBarLayout ID; the
        // finally block recycles the TypedArray even if a lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, StyleableIds.attrSet163, 0, 0);
        try {
            recyclerViewId = a.getResourceId(0, noId);
            appBarLayoutId = a.getResourceId(1, noId);
        } finally {
            a.recycle();
        }
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            refreshVisibility(ScrollDivider.this);
        }
    };

    /**
     * An offset of 0 means the app bar is fully expanded. In that case the top margin becomes the
     * bar's height, for example 168 px, which places the divider at its bottom edge; otherwise the
     * margin is 0.
     */
    public final AppBarLayout.OnOffsetChangedListener layoutListener = (layout, offset) -> {
        atTop = offset == 0;
        // The cast requires the parent to give this view margin-capable layout params.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();
        p.setMargins(
                0,
                atTop ? appBarLayout.getHeight() : 0,
                0, 0);
        setLayoutParams(p);
        updateVisibility();
    };

    public final void show() {
        setVisibility(VISIBLE);
    }

    public final void hide() {
        setVisibility(GONE);
    }

    /**
     * Visibility is changed only when it differs from shouldBeVisible, so repeated scroll
     * callbacks do not set it again needlessly.
     */
    public final void updateVisibility() {
        if (getVisibility() == GONE && shouldBeVisible()) {
            show();
        } else if (getVisibility() != GONE && !shouldBeVisible()) {
            hide();
        }
    }

    public static void refreshVisibility(ScrollDivider d) {
        d.updateVisibility();
    }

    public boolean shouldBeVisible() {
        // Dereferences recyclerView, so it must only run after attach has found it; the listeners
        // that call it are registered only after that lookup.
        return atTop && recyclerView.computeVerticalScrollOffset() != 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without both IDs the divider logs a warning and does nothing, and it then keeps whatever
        // visibility the layout gave it.
        if (recyclerViewId == noId || appBarLayoutId == noId) {
            BCLog.UI_LOG.warn("ScrollDivider requires an associated recyclerView and appBarLayout");
            return;
        }
        // Look the views up only if they are not set yet
        if (recyclerView == null || appBarLayout == null) {
            // findViewById on the parent searches only the parent's subtree, so both views must
            // sit under the same parent as this divider.
            ViewGroup vgParent = (ViewGroup) getParent();
            recyclerView = vgParent.findViewById(recyclerViewId);
            appBarLayout = vgParent.findViewById(appBarLayoutId);
        }
        attachListeners();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners are removed only if both views were found, matching the attach path that
        // registered them.
        if (recyclerView == null || appBarLayout == null) {
            return;
        }
        recyclerView.removeOnScrollListener(scrollListener);
        appBarLayout.removeOnOffsetChangedListener(layoutListener);
    }

    public final void attachListeners() {
        // Starting hidden, with atTop false, means the first offset callback decides whether the
        // divider appears.
        setVisibility(GONE);
        atTop = false;
        recyclerView.addOnScrollListener(scrollListener);
        appBarLayout.addOnOffsetChangedListener(layoutListener);
        animDuration = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
}
