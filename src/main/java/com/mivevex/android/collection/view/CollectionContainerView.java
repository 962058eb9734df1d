package com.mivevex.android.collection.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.collection.CollectionContainerFragment;

/**
 * A Coordinator layout subclass which notifies its collection container
 * of every intercepted touch event before handling it as usual.
 */
public class CollectionContainerView extends CoordinatorLayout {

    public CollectionContainerFragment collectionContainer;

    public CollectionContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        collectionContainer.requestRefresh();
        return super.onInterceptTouchEvent(ev);
    }

    public void setCollectionContainer(CollectionContainerFragment cc) {
        collectionContainer = cc;
    }
}
