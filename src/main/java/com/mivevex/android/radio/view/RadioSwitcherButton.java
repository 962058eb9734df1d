/*
 * Adds a custom drawable state to a switcher button while the radio controller reports playing,
 * and always in the layout editor. The button observes the controller only while it is attached to
 * a window. On play or pause events it posts a drawable-state refresh, so onCreateDrawableState
 * works the state out again from the controller.
 */
package com.mivevex.android.radio.view;

import android.content.Context;
import android.util.AttributeSet;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.SwitcherButton;

import java.util.Observable;
import java.util.Observer;

import app.radio2.RadioController;

/**
 * Switcher button that understands drawable state needed for the Radio tab button in the
 * main switcher.
 */
public class RadioSwitcherButton extends SwitcherButton implements Observer {

    public RadioSwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static final int[] NEW_RADIO_STATE_SET = {R.attr.state_new_radio_show};

    public final boolean hasNewRadio() {
        // In edit mode the controller is never queried.
        return isInEditMode() || RadioController.getInstance().isPlaying();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor skips the controller singleton entirely.
        if (isInEditMode()) {
            return;
        }

        RadioController.getInstance().getObservable().register(this);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Requests one spare slot so the extra state can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (hasNewRadio()) {
            mergeDrawableStates(drawableState, NEW_RADIO_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }

        // Stops observing when detached, pairing with the registration in onAttachedToWindow.
        RadioController.getInstance().getObservable().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object observed) {
        if ((observed instanceof RadioController.RadioPlayingEvent) || observed instanceof RadioController.RadioPausedEvent) {
            // Posting runs the refresh through the view's message queue rather than inside the
            // observer callback.
            post(new Runnable() {
                @Override
                public void run() {
                    refreshDrawableState();
                }
            });
        }
    }
}
