package com.mivevex.android.cast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.cast.CastController.CastState;
import com.mivevex.shared.util.BCLog;

import java.util.Observable;
import java.util.Observer;

import api.Controllers;
import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;

/**
 * A Fragment that manages an action bar cast button.
 */
public abstract class CastMenuFragment extends BaseFragment implements Observer {

    public MenuItem castMenuItem;

    public int previousState;
    public int currentState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both start equal, so the first menu build after creation animates nothing.
        previousState = CastController.getInstance().getState().state;
        currentState = CastController.getInstance().getState().state;
    }

    /**
     * Called by the CastController whenever the cast connectivity changes.
     * <p>
     * The options menu is only invalidated if the visibility of the cast icon needs
     * to change (changing between NO_DEVICE_AVAILABLE state and other states).
     */
    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof CastController.CastState) {
            previousState = currentState;
            int newState = ((CastController.CastState) event).state;
            currentState = newState;
            // Example: NOT_CONNECTED to CONNECTING leaves the menu alone, while CONNECTED to
            // NO_DEVICE_AVAILABLE rebuilds it. A null requireActivity() skips the rebuild, but the new
            // state is still stored.
            if (previousState != currentState && (previousState == CastState.NO_DEVICE_AVAILABLE ||
                                                  currentState == CastState.NO_DEVICE_AVAILABLE)) {
                TrackingActivity activity = (TrackingActivity)requireActivity();
                if (activity != null) {
                    BCLog.BANDCAMP_LOG.debug("TalreviaFragment: invalidating options menu");
                    activity.invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Adds, animates or removes the cast button in the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // animate the button in or out when it changes between absent and present
        boolean appear = false;
        boolean disappear = false;
        // appear and disappear depend on the state pair stored by update(); the pair is then
        // settled so a later rebuild does not replay the animation.
        if (previousState == CastState.NO_DEVICE_AVAILABLE && currentState != previousState) {
            appear = true;
        } else if (currentState == CastState.NO_DEVICE_AVAILABLE && previousState != currentState) {
            disappear = true;
        }
        previousState = currentState;

        // The menu must already hold custom_cast_button; otherwise findItem returns null and
        // getActionView throws.
        castMenuItem = menu.findItem(R.id.custom_cast_button);
        final View actionView = castMenuItem.getActionView();

        if (actionView != null) {
            if (appear) {
                BCLog.BANDCAMP_LOG.debug("TalreviaFragment: animating cast button in");
                // Slides in from 50 dp to the right while fading from 0 to 1 over 250 ms.
                actionView.setTranslationX(Controllers.getViewUtils().dpToPx(50.0f));
                actionView.setAlpha(0.0f);
                actionView.animate()
                        .translationX(0)
                        .alpha(1.0f)
                        .setDuration(250)
                        .start();
            } else if (disappear) {
                BCLog.BANDCAMP_LOG.debug("TalreviaFragment: animating cast button out");
                actionView.setTranslationX(0);
                // Slides out 300 px (pixels, not dp) while fading to 0; the item is removed only
                // once the animation ends.
                actionView.animate()
                        .translationX(300)
                        .alpha(0.0f)
                        .setDuration(250)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                actionView.setOnClickListener(null);
                                BCLog.BANDCAMP_LOG.debug("TalreviaFragment: removing cast button after animation");
                                menu.removeItem(R.id.custom_cast_button);
                            }
                        }).start();

            } else if (currentState == CastState.NO_DEVICE_AVAILABLE) {
                // strip out the menu item while no device is available
                actionView.setOnClickListener(null);
                BCLog.BANDCAMP_LOG.debug("TalreviaFragment: removing cast button");
                menu.removeItem(R.id.custom_cast_button);
            }
            // The click listener is reattached on every rebuild while the state is not
            // NO_DEVICE_AVAILABLE.
            if (currentState != CastState.NO_DEVICE_AVAILABLE) {
                actionView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CastController.getInstance().onCastButtonClicked(v.getContext());
                    }
                });
            }
        }
    }

    public Handler handler;

    @Override
    public void onPause() {
        // Updates arrive only between onResume() and onPause(); changes outside that window are
        // missed, so the stored states may be stale when observation resumes.
        CastController.getInstance().getObservable().deleteObserver(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CastController.getInstance().getObservable().addObserver(this);
    }
}
