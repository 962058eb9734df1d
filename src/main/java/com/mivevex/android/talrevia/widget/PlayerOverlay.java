package com.mivevex.android.talrevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import com.mivevex.android.R;
import com.mivevex.android.shared.player.widgets.PlayPauseButton;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.shared.util.BCLog;

/**
 * Player overlay implemented with a PlayerView.
 */
public class PlayerOverlay extends PlayerView {
    private static final BCLog uiLog = BCLog.ui;


    public PlayerOverlay(Context context, AttributeSet attr) {
        super(context, attr);
    }


    // Fades the overlay out if it was faded in.
    protected void hasCurrentTrack() {
        if (fadeAnimator != null) {
            animate().alpha(0.0f);
            fadeAnimator = null;
        }
    }

    /**
     * Touch state: the overlay fades in on touch down and toggles playback on release,
     * unless the touch moved further than the touch slop.
     */
    float downX;
    float downY;
    int touchSlop;
    ViewPropertyAnimator fadeAnimator;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // bindTalrevia disables the overlay when logged out or without a featured track; then no
        // touches are handled.
        if (!isEnabled()) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A non-null fadeAnimator means a press is already active, so a second down is
                // ignored.
                if (fadeAnimator == null) {
                    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    fadeAnimator = animate().alpha(1.0f);
                    downX = ev.getX(0);
                    downY = ev.getY(0);
                    View overlayPlayPause = findViewById(R.id.overlay_playpause);
                    if (overlayPlayPause instanceof PlayPauseButton) {
                        ((PlayPauseButton)overlayPlayPause).setState(
                                isPlayingCurrentTrack() ? 1 : 0);
                    }
                }

                // Returning true on down is what keeps the rest of the gesture coming here.
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // Playback toggles only if the press was not already ended by a move or cancel.
                if (fadeAnimator != null) {
                    playPause();
                    hasCurrentTrack();
                }

                return false;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                hasCurrentTrack();
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moving past the touch slop ends the press, so the following up does not toggle.
                if (Math.abs(ev.getX(0) - downX) > touchSlop||
                        Math.abs(ev.getY(0) - downY) > touchSlop) {
                    hasCurrentTrack();
                    uiLog.d("touch cancelled by move");
                }

                return false;
            }
        }
        return false;
    }
}
