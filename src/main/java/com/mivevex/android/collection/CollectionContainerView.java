/*
 * Coordinator layout that tells its listener about each touch it considers intercepting, then
 * leaves the decision to the normal CoordinatorLayout interception.
 */
package com.mivevex.android.collection;

import a6.CollectionContainerListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class CollectionContainerView extends CoordinatorLayout {
    public CollectionContainerListener collectionContainer;

    public CollectionContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener is called before the default decision on every intercept check, so
        // setCollectionContainer has to have been called before the first touch arrives.
        collectionContainer.onContainerTouchIntercepted();
        return super.onInterceptTouchEvent(ev);
    }

    public void setCollectionContainer(CollectionContainerListener container) {
        collectionContainer = container;
    }
}
