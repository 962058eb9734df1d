/*
 * Header button that mirrors the controller's cast state as an icon. init() finds the image view,
 * subscribes to the controller's observable and applies the current state; every later CastState
 * event reapplies it. Subclasses supply the three drawables. They must inflate a layout containing
 * header_cast_button before calling super.init(), since neither constructor here calls init().
 */
package com.mivevex.android.cast;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivevex.android.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Chromecast button for used in the app header.
 */
abstract public class HeaderCastButtonBase extends LinearLayout implements Observer {

    protected ImageView button;

    public HeaderCastButtonBase(Context context) {
        super(context);
    }

    /**
     * Initialize button.
     */
    public void init() {
        // Resolves only after the subclass has inflated its layout into this view.
        button = (ImageView)findViewById(R.id.header_cast_button);
        CastController.getInstance().getObservable().addObserver(this);
        updateCastButtonAppearance(CastController.getInstance().getState().state);
    }

    @Override
    public void update(Observable observable, Object observed) {
        if (observed instanceof CastController.CastState) {
            updateCastButtonAppearance(((CastController.CastState) observed).state);
        }
    }

    /**
     * Called when view is inflated.
     */
    public HeaderCastButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract int iconConnected();
    public abstract int iconConnecting();
    public abstract int iconReady();

    /**
     * Only three states change the view; NO_DEVICE_AVAILABLE and unknown values leave visibility
     * and icon as they were.
     */
    public void updateCastButtonAppearance(int state) {
        switch (state) {
            case CastController.CastState.CONNECTING: {
                button.setVisibility(VISIBLE);
                button.setBackgroundResource(iconConnecting());
                // The connecting drawable must be an AnimationDrawable, since the background is
                // cast to one and started.
                final AnimationDrawable frameAnim = (AnimationDrawable)button.getBackground();
                //noinspection ConstantConditions
                frameAnim.start();
            }
            break;
            case CastController.CastState.CONNECTED: {
                button.setVisibility(VISIBLE);
                button.setBackgroundResource(iconConnected());
            }
            break;
            case CastController.CastState.NOT_CONNECTED: {
                button.setVisibility(VISIBLE);
                button.setBackgroundResource(iconReady());
            }
            break;
        }
    }
}
