/*
 * Base class for feed row holders that keeps the bound story and a weak reference to the row's
 * root view. It routes each new story to the subclass's `updateView`, either directly through
 * `setStory` or through `setStoryForPromise`. By default that returns a promise that is already
 * resolved.
 */
package com.mivevex.android.nufeed.views;

import android.view.View;

import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.util.Promise;

import java.lang.ref.WeakReference;

public abstract class ViewHolder {
    private final WeakReference<View> mRootView;
    private FeedStory mStory;

    public ViewHolder(View rootView, FeedStory story) {
        // The weak reference keeps the view from being held alive by the holder, so `getRootView`
        // returns null once the view is collected.
        mRootView = new WeakReference<View>(rootView);
        mStory = story;
    }

    public FeedStory getStory() {
        return mStory;
    }

    public ViewHolder setStory(FeedStory story) {
        // The story is stored before `updateView` runs, so `getStory()` inside `updateView` or
        // later listeners sees the new story.
        mStory = story;
        updateView(story);
        return this;
    }

    public Promise<Object> setStoryForPromise(FeedStory story) {
        mStory = story;
        return updateViewForPromise(story);
    }

    public View getRootView() {
        return mRootView.get();
    }

    protected abstract void updateView(FeedStory story);

    @SuppressWarnings("unchecked")
    public Promise updateViewForPromise(FeedStory story) { // views that need to wait on some async call
        Promise<Void> promise = new Promise<Void>();
        // The promise is resolved before `updateView` even runs; subclasses that wait on
        // asynchronous work override this method.
        promise.resolve(null);
        updateView(story);

        return promise;
    }
}
