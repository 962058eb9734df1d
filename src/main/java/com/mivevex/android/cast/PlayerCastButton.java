/*
 * Shows a vertically stacked cast icon, title and device-name line inside the player and keeps it
 * in step with CastController's shared cast state. setup inflates the layout, caches the four
 * child views, subscribes to the controller's observable and paints the current state at once.
 * Because of that first paint, the button is right before any notification arrives. Later
 * notifications flow through update into applyState, which maps each state to an icon, texts and a
 * colour. A click reads the controller's state again and opens the route chooser when nothing is
 * connected or the controller dialog when casting; while connecting, a click does nothing.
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
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;

import androidx.mediarouter.media.MediaRouteSelector;

import com.mivevex.android.R;

import java.util.Observable;
import java.util.Observer;

/**
 *
 *  A Cast button in the player
 *
 */

public class PlayerCastButton extends LinearLayout implements View.OnClickListener, Observer {

    public PlayerCastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    protected void setup() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Inflating with attachToRoot true adds the layout's children to this LinearLayout, so the
        // findViewById calls below search this view's own subtree and must run after the inflate.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cast_button_player, this, true);
        containerLayout = findViewById(R.id.player_cast_button_container);
        iconView = findViewById(R.id.player_cast_button_image);
        titleView = findViewById(R.id.player_cast_title_view);
        deviceNameView = findViewById(R.id.player_cast_device_name);

        // Register on the controller's shared observable, then paint the state read now, so the
        // view does not wait for the next notification to show something correct.
        CastController.getInstance().getObservable().addObserver(this);
        applyState(CastController.getInstance().getState().state);
    }

    private void applyState(int status) {
        // Statuses other than the three handled leave every view untouched.
        switch (status) {
            // ready: devices in range
            case CastController.CastState.NOT_CONNECTED:
                containerLayout.setVisibility(VISIBLE);
                iconView.setBackgroundResource(R.drawable.ic_cast_player_ready);
                titleView.setText(R.string.now_playing_cast_button_ready);
                deviceNameView.setText(R.string.now_playing_casting_devices_in_range);
                deviceNameView.setTextColor(getResources().getColor(R.color.black));
                break;

            // connecting
            case CastController.CastState.CONNECTING:
                // Only the icon and text colour change here; the title and device name keep
                // whatever the previous state wrote.
                containerLayout.setVisibility(VISIBLE);
                // The connecting drawable must be an animation list, since the background is cast
                // to AnimationDrawable and started right after it is set.
                iconView.setBackgroundResource(R.drawable.ic_cast_player_connecting_animation);
                ((AnimationDrawable) iconView.getBackground()).start();
                deviceNameView.setTextColor(getResources().getColor(R.color.black));
                break;

            // connected: casting to a device
            case CastController.CastState.CONNECTED:
                containerLayout.setVisibility(VISIBLE);
                iconView.setBackgroundResource(R.drawable.ic_cast_player_connected);
                titleView.setText(R.string.now_playing_cast_button_casting);
                // The device name is read from the controller at this moment, not taken from the
                // status passed in.
                String deviceName = CastController.getInstance().getState().deviceName;
                deviceNameView.setText(deviceName);
                deviceNameView.setTextColor(getResources().getColor(R.color.shared_bc_aqua));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Reads the live state rather than the last painted one; in CONNECTING, or any other
        // status, the click is ignored.
        int status = CastController.getInstance().getState().state;
        if (status == CastController.CastState.CONNECTED) {
            showControllerDialog();
        } else if (status == CastController.CastState.NOT_CONNECTED) {
            showChooserDialog();
        }
    }

    private void showChooserDialog() {
        // Only routes that support the remote-playback control category are listed in the chooser.
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .build();

        // Both dialogs use CastDialogTheme and this view's context, and a new dialog is built on
        // every click.
        MediaRouteChooserDialog routeChooserDialog = new MediaRouteChooserDialog(getContext(), R.style.CastDialogTheme);
        routeChooserDialog.setRouteSelector(selector);
        routeChooserDialog.show();
    }

    private void showControllerDialog() {
        // The controller dialog gets no selector; it shows the route that is currently selected.
        MediaRouteControllerDialog dialog = new MediaRouteControllerDialog(getContext(), R.style.CastDialogTheme);
        dialog.show();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications without a CastState argument are ignored. The status comes from the
        // notification rather than from a fresh read of CastController.
        if (o instanceof CastController.CastState) {
            CastController.CastState stateChange = (CastController.CastState) o;
            applyState(stateChange.state);
        }
    }

    /**
     * Set once in setup and reused by every applyState call, so applyState depends on setup having
     * run.
     */
    private LinearLayout containerLayout;
    private ImageView iconView;
    private TextView titleView;
    private TextView deviceNameView;
}
