package com.mivevex.android.collection.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Behavior of the collection container's app bar. Logged-out users always see the whole header,
 * so while scrolling is disabled the bar neither collapses on a nested scroll nor can be dragged.
 */
public class CollectionContainerAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public boolean scrollEnabled = true;

    public CollectionContainerAppBarLayoutBehavior() {
        super();
    }

    public CollectionContainerAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return scrollEnabled;
            }
        });
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child,
            @NonNull View directTargetChild, View target, int nestedScrollAxes, int type) {
        return scrollEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target,
                nestedScrollAxes, type);
    }
}
