/*
 * Full-screen player cast button that shows ready, connecting or connected icons following the
 * controller's state. init(), run from the constructor, inflates the layout into this vertical,
 * centred view, finds the container and image, subscribes to the controller's observable and
 * applies the current state at once. Each later CastState event reapplies the state. onClick()
 * forwards to the controller, which opens the chooser or controller dialog.
 */
package com.mivevex.android.cast;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivevex.android.R;
import com.mivevex.android.cast.CastController.CastState;

import java.util.Observable;
import java.util.Observer;

/**
 * Chromecast button for use in the full screen player view.
 */
public class NowPlayingCastButton extends LinearLayout implements Observer, View.OnClickListener {

    public LinearLayout container;
    public ImageView image;

    public NowPlayingCastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.cast_button_now_playing, this, true);
        container = findViewById(R.id.now_playing_cast_button_container);
        image = findViewById(R.id.now_playing_cast_button_image);

        CastController.getInstance().getObservable().addObserver(this);
        // Applying the current state here sets the icon before any event arrives.
        updateAppearance(CastController.getInstance().getState().state);
    }

    public final void updateAppearance(int state) {
        // NO_DEVICE_AVAILABLE and unknown values change nothing, so the container keeps the
        // visibility set by the layout or the last handled state.
        switch (state) {
            case CastState.CONNECTING: {
                container.setVisibility(VISIBLE);
                image.setBackgroundResource(R.drawable.ic_cast_now_playing_connecting_animation);
                // The connecting drawable is cast to AnimationDrawable and started, so its frames
                // run while connecting.
                final AnimationDrawable frameAnim = (AnimationDrawable) image.getBackground();
                //noinspection ConstantConditions
                frameAnim.start();
            }
            break;
            case CastState.CONNECTED: {
                container.setVisibility(VISIBLE);
                image.setBackgroundResource(R.drawable.ic_cast_now_playing_connected);
                String deviceName = CastController.getInstance().getState().deviceName;
            }
            break;
            case CastState.NOT_CONNECTED: {
                container.setVisibility(VISIBLE);
                image.setBackgroundResource(R.drawable.ic_cast_now_playing_ready);
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // The controller returns early until its cast context has been obtained.
        CastController.getInstance().onCastButtonClicked(v.getContext());
    }

    @Override
    public void update(Observable observable, Object observed) {
        if (observed instanceof CastController.CastState) {
            updateAppearance(((CastController.CastState) observed).state);
        }
    }
}
