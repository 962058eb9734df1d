/*
 * Shows the user's subscriptions, each with band names, band image, and either a renewal line with
 * a cancel button or a cancellation line. The list lives in a static field, so it is shared by
 * every instance and kept when the view is rebuilt. onCreateView shows a status summary, draws the
 * list if one is cached, and then refreshes the static list from the controller without redrawing.
 * The cancel dialog's completion refreshes the list and then rebuilds it. rebuildList depends on
 * view, progressBar and summaryView, which are set in onCreateView.
 */
package com.mivevex.android.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.Controllers;

import app.auth.LoginController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.user.data.SubscriptionInfo;
import com.mivevex.shared.platform.Platform;

import subscription.SubscriptionCancelDialog;

import java.util.List;

public class SubscriptionsPreference extends Preference {
    /**
     * Static and shared by every instance. It is set to null on logout so that no stale list is
     * drawn.
     */
    public static List<SubscriptionInfo> subscriptions;
    public TextView summaryView;
    public View view;
    public ProgressBar progressBar;
    public TellaTo app;

    public SubscriptionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        view = super.onCreateView(parent);
        // The row is forced visible each time its view is built.
        view.setVisibility(View.VISIBLE);

        if (view.isInEditMode()) return view;

        app = (TellaTo) getContext().getApplicationContext();

        // Without a controller, the previously cached static list is kept.
        if (Controllers.getSubscriptionsController() != null) {
            subscriptions = Controllers.getSubscriptionsController().getSubscriptions();
        }

        // load counts synchronously
        long subscriptionCount = Controllers.getSettingsStore().getSubscriptionCount();

        progressBar = (ProgressBar) view.findViewById(R.id.settings_subscription_progress);
        progressBar.setVisibility(View.GONE);

        summaryView = (TextView) view.findViewById(R.id.settings_subscriptions_summary);
        summaryView.setVisibility(View.GONE);

        // The checks are in order: logged out wins over offline, and offline wins over a zero
        // count. Logged out also clears the cached list so that nothing is rebuilt below.
        if (!LoginController.isLoggedIn()) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(R.string.settings_label_logged_out);
            subscriptions = null;
            progressBar.setVisibility(View.GONE);
        } else if (!Platform.getNetwork().isOnline()) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(R.string.util_label_offline_alert);
            progressBar.setVisibility(View.GONE);
        } else if (subscriptionCount == 0) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(R.string.settings_summary_subscriptionsNone);
        }

        // Only a cached list is drawn here, so the first display of a fresh list depends on a
        // later rebuildList.
        if (subscriptions != null) {
            rebuildList();
        }

        // This runs after drawing and updates only the static list, so the refreshed data shows on
        // the next rebuild.
        fetchSubscriptions();

        return view;
    }

    public final void rebuildList() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        progressBar.setVisibility(View.GONE);

        ViewGroup wrapper = (ViewGroup) view.findViewById(R.id.settings_fan_subscriptions);
        wrapper.removeAllViews();

        // A null list leaves the wrapper empty.
        if (subscriptions == null) return;

        // An empty list sets the "none" text without changing visibility. A non-empty list hides
        // the summary and puts the help text in it.
        if (subscriptions.isEmpty()) {
            summaryView.setText(R.string.settings_summary_subscriptionsNone);
        } else {
            summaryView.setVisibility(View.GONE);
            summaryView.setText(R.string.settings_summary_subscriptionsHelp);
        }

        final int subscriptionCount = subscriptions.size();
        for (int i = 0; i < subscriptionCount; i++) {
            final SubscriptionInfo subscription = subscriptions.get(i);
            final View emailItemView = li.inflate(R.layout.settings_pref_subscription_item,
                    wrapper,
                    false);

            final List<SubscriptionInfo.Band> bands = subscription.getBands();
            // Band names are joined with a comma and no space, and the first band is kept for the
            // image. For example bands A, B and C give "A,B,C" with A's image.
            final StringBuilder bandNames = new StringBuilder(bands.size() * 2);
            SubscriptionInfo.Band band = null;
            for (SubscriptionInfo.Band oneBand : bands) {
                if (band == null) {
                    band = oneBand;
                } else {
                    bandNames.append(",");
                }

                bandNames.append(oneBand.getName());
            }

            final TextView nameView = (TextView) emailItemView.findViewById(R.id.settings_subscription_band_name);
            nameView.setText(bandNames.toString());

            // A subscription with no bands gets no image loaded.
            if (band != null) {
                final ImageView bandImage = (ImageView) emailItemView.findViewById(
                        R.id.settings_subscription_band_image);
                final Long bandId = band.getImageId();
                // A missing image id is passed on as 0L.
                if (bandId != null) {
                    Image.loadBandImageInto(bandImage, bandId);
                } else {
                    Image.loadBandImageInto(bandImage, 0L);
                }
            }

            // No cancellation date means the subscription is active and gets a renewal line and a
            // working cancel button. A canceled one shows its cancellation date with the renewal
            // line and cancel button hidden.
            if (subscription.getCancellationDate() == null) {
                final TextView renewalView = (TextView) emailItemView.findViewById(R.id.settings_subscription_renewal);
                final String renewalDate = Utils.formatDate(subscription.getRenewalDate(),
                        true);
                renewalView.setText(getContext().getString(
                        R.string.settings_label_renew_label,
                        renewalDate));

                bindCancelButton(emailItemView, subscription);
            } else {
                final TextView canceledView = (TextView) emailItemView.findViewById(R.id.settings_subscription_canceled);
                final String canceledDate = Utils.formatDate(subscription.getCancellationDate(), true);
                canceledView.setText(getContext().getString(R.string.settings_subscription_canceled_label_template, canceledDate));
                canceledView.setVisibility(View.VISIBLE);

                emailItemView.findViewById(R.id.settings_subscription_renewal).setVisibility(View.GONE);
                emailItemView.findViewById(R.id.settings_subscription_cancel).setVisibility(View.GONE);
            }

            wrapper.addView(emailItemView);
        }

        // The last item's divider is hidden. With no items, getChildAt(-1) returns null and this
        // step is skipped.
        final View lastChild = wrapper.getChildAt(wrapper.getChildCount() - 1);
        if (lastChild != null) {
            final View divider = lastChild.findViewById(R.id.divider);
            divider.setVisibility(View.GONE);
        }
    }

    public final void bindCancelButton(final View itemView, final SubscriptionInfo subscription) {
        final View cancelButton = itemView.findViewById(R.id.settings_subscription_cancel);
        final View spinner = itemView.findViewById(R.id.settings_subscription_item_progress);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SubscriptionCancelDialog muhDialog = new SubscriptionCancelDialog(getContext(), subscription);
                muhDialog.setListener(new SubscriptionCancelDialog.CancelListener() {
                    @Override
                    public void onDone() {
                        // The refresh runs first so that the rebuild draws the list left by the
                        // cancellation.
                        SubscriptionsPreference.reloadSubscriptions(SubscriptionsPreference.this);
                        SubscriptionsPreference.renderSubscriptions(SubscriptionsPreference.this);
                    }
                });
                muhDialog.show();
            }
        });
    }

    /**
     * A static entry point that only delegates to fetchSubscriptions.
     */
    public static void reloadSubscriptions(SubscriptionsPreference preference) {
        preference.fetchSubscriptions();
    }

    /**
     * A static entry point that only delegates to rebuildList.
     */
    public static void renderSubscriptions(SubscriptionsPreference preference) {
        preference.rebuildList();
    }

    public final void fetchSubscriptions() {
        // Without a controller the cached list is left unchanged.
        if (Controllers.getSubscriptionsController() == null) return;
        SubscriptionsPreference.subscriptions = Controllers
                .getSubscriptionsController()
                .getSubscriptions();
    }
}
