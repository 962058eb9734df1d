/*
 * Switcher button that adds a new-stories drawable state while the home feed reports more than
 * zero new stories, so a state-list drawable can style it. While attached, it observes the home
 * feed controller's event bus. On a counts-changed event it posts refreshDrawableState, which
 * re-runs onCreateDrawableState against the current count.
 */
package com.mivevex.android.home.widget;

import api.Controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mivevex.android.R;

import story.CountsChangedEvent;

import java.util.Observable;
import java.util.Observer;

public class SwitcherButton extends com.mivevex.android.shared.ui.SwitcherButton implements Observer {

    public static final int[] newStoriesStateSet = {R.attr.state_new_stories};

    public SwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean hasNewStories() {
        // In edit mode it always reports new stories, so the layout preview shows that state
        // without a feed controller.
        return isInEditMode() || Controllers.getHomeFeedController().getNewStoryCount() > 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor has no feed controller, so no observer is registered there.
        if (isInEditMode()) {
            return;
        }
        Controllers.getHomeFeedController().eventBus.addObserver(this);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested to make room for the single state merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (hasNewStories()) {
            View.mergeDrawableStates(drawableState, newStoriesStateSet);
        }
        return drawableState;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        Controllers.getHomeFeedController().eventBus.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof CountsChangedEvent) {
            // Posted so the refresh runs on the view's UI thread queue, whichever thread sent the
            // notification.
            post(new Runnable() {
                @Override
                public void run() {
                    refreshDrawableState();
                }
            });
        }
    }
}
