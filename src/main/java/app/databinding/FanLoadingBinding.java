/*
 * Binds the loading view nested inside the fan container: a FrameLayout that holds an app bar, a
 * toolbar, a loading overlay and an offline message. Only bind is offered, so the caller supplies
 * a view that is already inflated. Each of the four ids is required, and the first absent one is
 * reported by name in a NullPointerException.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.android.R;
import com.google.android.material.appbar.AppBarLayout;

import androidx.viewbinding.ViewBindings;

/**
 * Binding for the loading view inside the fan container layout.
 */
public final class FanLoadingBinding {
    public final FrameLayout root;

    public final AppBarLayout appBar;

    public final Toolbar toolbar;

    public final FrameLayout loadingOverlay;

    public final LinearLayout offlineMessage;

    /**
     * Stores the arguments without checks; bind supplies only views that have passed a null check.
     */
    public FanLoadingBinding(FrameLayout rootView, AppBarLayout appBar, Toolbar toolbar,
            FrameLayout loadingOverlay, LinearLayout offlineMessage) {
        this.root = rootView;
        this.appBar = appBar;
        this.toolbar = toolbar;
        this.loadingOverlay = loadingOverlay;
        this.offlineMessage = offlineMessage;
    }

    public static FanLoadingBinding bind(View rootView) {
        int id;
        missingId: {
            // The cast comes before any lookup, so a root that is not a FrameLayout fails with
            // ClassCastException even when all four ids exist.
            FrameLayout root = (FrameLayout) rootView;

            id = R.id.fan_loading_app_bar;
            AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.fan_loading_toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.fan_container_loading;
            FrameLayout loadingOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.offline_message_container;
            LinearLayout offlineMessage = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (offlineMessage == null) {
                break missingId;
            }

            return new FanLoadingBinding(root, appBar, toolbar, loadingOverlay, offlineMessage);
        }
        // id holds whichever of the four ids was being looked up when the break happened.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
