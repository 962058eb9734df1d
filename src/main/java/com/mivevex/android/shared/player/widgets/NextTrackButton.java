/*
 * A next-track image button that routes touches through a HoldRepeater and receives each result
 * back as a held-or-clicked callback, which it forwards to a SeekControlListener. The repeater is
 * built in onFinishInflate, started when the view attaches to a window and stopped when it
 * detaches, so the button is expected to come from an inflated layout.
 */
package com.mivevex.android.shared.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import hold.HoldRepeater;
import hold.Listeners;
import com.mivevex.android.R;
import touch.TouchHelper;

public class NextTrackButton extends AppCompatImageButton implements Listeners.HeldOrClickedListener<NextTrackButton> {
    private SeekControlListener listener;
    private HoldRepeater<NextTrackButton> holdHandler;
    public NextTrackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Besides setting the framework enabled flag, this dims the button to 18% opacity when
     * disabled and restores full opacity when enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.18f);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.next_track));
        holdHandler = new HoldRepeater<>(this, 500L, 100L);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        holdHandler.start(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        holdHandler.stop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // When TouchHelper.handleTouch returns true, the event is consumed there and the default
        // ImageButton handling is skipped.
        return TouchHelper.handleTouch(holdHandler, this, event) || super.onTouchEvent(event);
    }

    @Override
    public void onHeldOrClicked(NextTrackButton widget, int type) {
        if (! isEnabled()) {
            return;
        }
        if (listener == null) {
            return;
        }
        // Type 0 is forwarded as a hold and type 1 as a tap; any other type is ignored.
        if (type == 0){
            listener.onSeekHeld(this);
        } else if (type == 1){
            listener.onSeekTapped(this);
        }
    }

    public void setOnHeldOrClickedListener(SeekControlListener listener) {
        this.listener = listener;
    }

}
