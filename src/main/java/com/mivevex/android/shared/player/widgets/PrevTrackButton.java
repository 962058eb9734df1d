/*
 * An image button that turns touches into held or clicked events through a HoldRepeater and passes
 * them to a SeekControlListener. The repeater is created after inflation, started on attach and
 * stopped on detach, and onTouchEvent hands events to TouchHelper with it before default handling.
 */
package com.mivevex.android.shared.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

import touch.TouchHelper;

import com.mivevex.android.R;

import hold.HoldRepeater;
import hold.Listeners;

/*
    Notifies its SeekControlListener when it's held down and when it's clicked.
 */
public class PrevTrackButton extends AppCompatImageButton implements Listeners.HeldOrClickedListener<PrevTrackButton> {

    private HoldRepeater<PrevTrackButton> holdHelper;
    private SeekControlListener listener;

    public PrevTrackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setAlpha(1.0F);
        } else {
            // Disabled buttons are dimmed to 18% opacity as well as disabled.
            setAlpha(0.18F);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.prev_track));
        // Created here, so attach and detach assume inflation has already run.
        holdHelper = new HoldRepeater<PrevTrackButton>(this, 500, 100);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        holdHelper.start(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        holdHelper.stop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Disabled buttons decline every touch, so neither holds nor clicks are produced.
            return false;
        }
        return TouchHelper.handleTouch(holdHelper, this, event) || super.onTouchEvent(event);
    }


    // event type 0 means held, 1 means clicked
    @Override
    public void onHeldOrClicked(PrevTrackButton button, int eventType) {
        // Events are dropped while disabled or when no listener is set.
        if (!isEnabled() || listener == null) {
            return;
        }
        if (eventType == 0) {
            listener.onSeekHeld(this);

        } else if (eventType == 1) {
            listener.onSeekTapped(this);
        }
    }

    public void setOnHeldOrClickedListener(SeekControlListener listener) {
        this.listener = listener;
    }


}
