/*
 * Overlay with a centred spinner that blocks touches to the views beneath it while shown. It
 * starts transparent and GONE; show and hide switch it, fading the alpha when asked.
 */
package com.mivevex.android.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;

public class ModalSpinnyView extends FrameLayout {

    public ModalSpinnyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ModalSpinnyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // this is a modal it should eat all touch events
        return true;
    }


    /** Shows the overlay, fading it in when fadeIn is set. */
    public void show(boolean fadeIn) {
        // Cancelling first stops a running fade-out, whose end action would otherwise set the view
        // GONE right after it was shown, because a cancelled animator skips its end action.
        animate().cancel();
        setVisibility(VISIBLE);
        if (fadeIn) {
            // The fade starts from the current alpha, so an interrupted fade-out fades back in
            // from its partial value.
            animate().alpha(1f).start();
        } else {
            setAlpha(1f);
        }
    }

    /** Hides the overlay, fading it out first when fadeOut is set. */
    public void hide(boolean fadeOut) {
        animate().cancel();
        if (fadeOut) {
            // GONE is set only after the fade ends, so the overlay keeps eating touches while it
            // fades.
            animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            }).start();
        } else {
            setAlpha(0f);
            setVisibility(GONE);
        }
    }

    private void setup(Context context) {
        setBackgroundColor(0x99FFFFFF);
        setAlpha(0f); // Start out hidden.
        setVisibility(GONE);
        // A raised translation Z draws the overlay above siblings with lower elevation.
        ViewCompat.setTranslationZ(this,
                100f);

        ProgressBar spinny = new ProgressBar(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        spinny.setLayoutParams(params);

        this.addView(spinny);
    }
}
