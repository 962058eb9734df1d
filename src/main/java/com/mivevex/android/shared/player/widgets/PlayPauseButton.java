/*
 * An image view that shows one of four drawables chosen by an integer state: 0 play, 1 pause, 2
 * stop and 3 loading, each with a matching content description. Drawables come from styled
 * attributes, with built-in fallbacks, and the initial state comes from the state attribute,
 * defaulting to 0. Disabling switches to the loading state and dims the view, remembering the
 * prior state so that enabling can restore it.
 */
package com.mivevex.android.shared.player.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mivevex.android.R;

public class PlayPauseButton extends ImageView {
    private static final float DISABLED_OPACITY = 0.18f;

    private Drawable playDrawable;
    private Drawable pauseDrawable;
    private Drawable stopDrawable;
    private Drawable loadingDrawable;

    /**
     * Holds the last value passed to setState, even one that has no matching case.
     */
    private int state;
    private int stateBeforeDisable;
    /**
     * Mirrors the enabled flag so that repeated setEnabled calls with the same value are ignored.
     */
    private boolean enabled = true;
    private int tintColor = 0;

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyle(attrs, 0, 0);
    }

    public void setTint(int color) {
        if (tintColor == color) {
            return;
        }

        // Running setState again after setting the filter reapplies the current drawable and
        // restarts it if it is animated.
        tintColor = color;
        setColorFilter(color);
        setState(state);
    }

    private void loadStyle(AttributeSet attrs, int defStyle, int defStyleRes) {
        Context context = getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayPauseButton, defStyle, defStyleRes);
        try {
            playDrawable = a.getDrawable(R.styleable.PlayPauseButton_playDrawable);
            if (playDrawable == null) {
                playDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(R.drawable.play));
            }
            pauseDrawable = a.getDrawable(R.styleable.PlayPauseButton_pauseDrawable);
            if (pauseDrawable == null) {
                pauseDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(R.drawable.pause));
            }

            stopDrawable = a.getDrawable(R.styleable.PlayPauseButton_stopDrawable);
            if (stopDrawable == null) {
                stopDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(R.drawable.stop));
            }

            // Create a square bounding box for the stop drawable based on the smaller side dimension of the play drawable
            int minDimen = Math.min(playDrawable.getIntrinsicHeight(), playDrawable.getIntrinsicWidth());
            // Example: a 48x40 play drawable gives minDimen 40, and with an inset of 4 px the stop
            // bounds become (4, 4, 36, 36).
            Rect stopRect = new Rect(0, 0, minDimen, minDimen);
            int inset = getContext().getResources().getDimensionPixelSize(R.dimen.stop_inset);
            stopRect.inset(inset, inset);
            stopDrawable.setBounds(stopRect);

            loadingDrawable = a.getDrawable(R.styleable.PlayPauseButton_loadingDrawable);
            if (loadingDrawable == null) {
                // Without a loading attribute, the loading state reuses the play image.
                loadingDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(R.drawable.play));
            }
            setState(a.getInt(R.styleable.PlayPauseButton_state, 0));
        } finally {
            // Recycled in finally so the TypedArray is released even if a drawable lookup throws.
            a.recycle();
        }
    }

    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        // super.setEnabled runs on every call, but the state swap happens only on an actual
        // change, so a second disable does not overwrite stateBeforeDisable with the loading
        // state.
        if (enabled == this.enabled){
            return;
        }
        if (enabled){
            setState(stateBeforeDisable);
            setAlpha(1.0f);
        } else {
            stateBeforeDisable = getState();
            setState(3);
            setAlpha(DISABLED_OPACITY);
        }
        this.enabled = enabled;
    }

    public void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                setImageDrawable(playDrawable);
                setContentDescription(getContext().getString(R.string.play_description));
                break;
            case 1:
                setImageDrawable(pauseDrawable);
                setContentDescription(getContext().getString(R.string.pause_description));
                break;
            case 2:
                setImageDrawable(stopDrawable);
                setContentDescription(getContext().getString(R.string.stop_description));
                break;
            case 3:
                setImageDrawable(loadingDrawable);
                setContentDescription(getContext().getString(R.string.loading_description));
                break;
            // Unknown values leave the current drawable and description in place.
            default:
                break;
        }

        Drawable drawable = getDrawable();
        // Any AnimationDrawable now shown is started on every setState call, including when the
        // same state is set again.
        if ( drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    public int getState() {
        return state;
    }
}
