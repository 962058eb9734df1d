package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.android.R;
import com.mivevex.android.widget.OfflineMessageView;

import androidx.viewbinding.ViewBindings;

/**
 * Binding for the loading view inside the fan container layout.
 */
public final class FanLoadingBinding {
    /**
     * Always the same FrameLayout as container, because bind passes the root for both.
     */
    public final FrameLayout root;

    public final FrameLayout container;

    public final Toolbar fanLoadingToolbar;

    public final LinearLayout offlineMessageContainer;

    public final OfflineMessageView offlineMessageHolder;

    public final ProgressBar progress;

    public FanLoadingBinding(FrameLayout rootView, FrameLayout container, Toolbar fanLoadingToolbar,
            LinearLayout offlineMessageContainer, OfflineMessageView offlineMessageHolder,
            ProgressBar progress) {
        this.root = rootView;
        this.container = container;
        this.fanLoadingToolbar = fanLoadingToolbar;
        this.offlineMessageContainer = offlineMessageContainer;
        this.offlineMessageHolder = offlineMessageHolder;
        this.progress = progress;
    }

    /**
     * rootView must be a FrameLayout. Its cast runs before any lookup, so a wrong root type throws
     * ClassCastException even when all children exist. The first missing child throws a
     * NullPointerException naming its ID.
     */
    public static FanLoadingBinding bind(View rootView) {
        int id;
        missingId: {
            FrameLayout container = (FrameLayout) rootView;

            id = R.id.fan_loading_toolbar;
            Toolbar fanLoadingToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (fanLoadingToolbar == null) {
                break missingId;
            }

            id = R.id.offline_message_container;
            LinearLayout offlineMessageContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (offlineMessageContainer == null) {
                break missingId;
            }

            id = R.id.offline_message_holder;
            OfflineMessageView offlineMessageHolder = (OfflineMessageView) ViewBindings.findChildViewById(rootView, id);
            if (offlineMessageHolder == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            // container is passed twice, as root and container.
            return new FanLoadingBinding(container, container,
                    fanLoadingToolbar, offlineMessageContainer, offlineMessageHolder, progress);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
