/*
 * Shows the offline message layout and keeps one instance in the static inflatedView so
 * showOfflineDialog can reach a Context without holding a view. Each construction inflates the
 * layout into itself, wires the downloads prompt and makes itself the shared instance. Attaching
 * to a window claims the slot only when it is empty, and detaching releases it only if this
 * instance holds it.
 */
package com.mivevex.android.widget;

import api.Controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.LoginController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.shared.platform.Platform;

public class OfflineMessageView extends LinearLayout {

    /**
     * Shared across instances and replaced by each new inflation. showOfflineDialog needs at least
     * one instance that is not detached from its window for its context.
     */
    public static View inflatedView;

    public OfflineMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflatedView == null) {
            inflatedView = this;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (inflatedView == this) {
            inflatedView = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Taps open the collection's secondary tab; logged-out users don't see the prompt.
     */
    public static void setupPrompt(View view) {
        final TextView prompt = view.findViewById(R.id.offline_message_downloads_prompt);

        prompt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TellaTo.getInstance().openCollectionSecondaryTab();
            }
        });

        if (!LoginController.isLoggedIn()) {
            prompt.setVisibility(GONE);
        }
    }

    public static void showOfflineDialog() {
        // Does nothing while connected, or when no instance holds the slot.
        if (!Platform.getNetwork().isConnected() && inflatedView != null) {
            Controllers.getViewUtils().showOfflineAlert(inflatedView.getContext());
        }
    }

    public void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate returns the root, which is this view, so the new
        // instance replaces the shared one.
        inflatedView = inflater.inflate(R.layout.offline_message, this, true);

        setupPrompt(inflatedView);
    }
}
