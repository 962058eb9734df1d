/*
 * Adds a new-show badge state to the shared switcher button. While attached to a window, the
 * button observes a shared observable, and on a show event it rebuilds its drawable state. The
 * badge shows when the show status reports a new show, or always in the layout editor.
 */
package com.mivevex.android.bcweekly.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.mivevex.android.R;
import com.mivevex.android.bcweekly.BCWeeklyObservable;

import events.BCWeeklyEvent;
import events.BCWeeklyUpdateEvent;
import services.AppServices;

import java.util.Observable;
import java.util.Observer;

/** subclass of {@link com.mivevex.android.shared.SwitcherButton} which handles
 * bcweekly specific drawable states.
 */
public class SwitcherButton extends com.mivevex.android.shared.SwitcherButton implements Observer {

    /**
     * Merged into the drawable state by onCreateDrawableState when the badge should show.
     */
    private static final int[] newBcweeklyState = { R.attr.state_new_bcweekly };

    public SwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor no observer is registered, and detaching skips the removal to
        // match.
        if (isInEditMode()) {
            return;
        }
        BCWeeklyObservable.INSTANCE.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        // Removing the observer stops the shared observable from notifying, or holding on to, a
        // view that is no longer shown.
        BCWeeklyObservable.INSTANCE.deleteObserver(this);
    }

    private boolean shouldShowNewBadge() {
        // In edit mode the badge always shows, so layout previews display it without app services.
        return (isInEditMode()
                || AppServices.getBCWeeklyStatus().hasNewShow());
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot leaves room for the badge state; mergeDrawableStates needs free space in
        // the array to copy it into.
        int[] drawableState = super.onCreateDrawableState(++extraSpace);

        if (shouldShowNewBadge()) {
            mergeDrawableStates(drawableState, newBcweeklyState);
        }

        return drawableState;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof BCWeeklyEvent || data instanceof BCWeeklyUpdateEvent) {
            // notifyObservers runs on whichever thread calls it, so the refresh is posted to run
            // on this view's UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    refreshDrawableState();
                }
            });
        }
    }
}
