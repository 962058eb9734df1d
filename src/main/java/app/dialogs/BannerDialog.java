package app.dialogs;

import api.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.stats.StatsController;
import com.mivevex.android.support.SupportController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.support.model.Banner;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

/**
 * A presenter class to display a banner to a user so that they can take an action.
 *
 * This presenter shows the banner in a dialog with an action button and, for dismissible
 * banners, a button to dismiss it.
 */
public class BannerDialog implements BannerPresenter {
    /**
     * Weak so a stashed activity can still be garbage collected; performAction then finds null and
     * does nothing.
     */
    public WeakReference<Context> contextRef;
    /**
     * Must be attached before a dismissible banner is acted on, or dismissBanner is called on
     * null.
     */
    public SupportController listener;

    public BannerDialog() {
    }

    /**
     * Show a banner to the user and give them a set of options.
     *
     * @param banner banner to show
     */
    @Override
    public void show(final Banner banner) {
        // Banners of type 1 are not shown in this dialog.
        if (banner.getType() == 1) {
            return;
        }

        RootActivity activity = TellaTo.getInstance().getRootActivity();
        // With no activity there is no window for the dialog, so the banner is dropped rather than
        // queued.
        if (activity == null) {
            BCLog.UI_LOG.warn("Can not display a banner when there is no current activity.");
            return;
        }

        // Stash this activity.
        contextRef = new WeakReference<>(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setMessage(getMessage(banner));

        // Add an action button.
        builder.setPositiveButton(getPositiveLabel(banner), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                performAction(banner);
            }
        });

        // Add a secondary button to dismiss.
        CharSequence negative = getNegativeLabel(banner);
        // Non-dismissible banners get only the action button.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss(banner);
                }
            });
        }

        builder.show();
    }

    @Override
    public void attach(SupportController listener) {
        this.listener = listener;
        // Set this context ref to null just so we don't have to null check it later.
        contextRef = new WeakReference<>(null);
    }

    /**
     * The user tapped on the action button, so lets have them launch into web
     */
    public void performAction(Banner banner) {
        // The activity may have been collected between show and the tap; then no URL, stat or
        // dismissal happens.
        Context ctx = contextRef.get();
        if (ctx == null) {
            BCLog.UI_LOG.warn("Lost context before we could launch the action for banner:", banner);
            return;
        }
        Controllers.getViewUtils().openUrl(ctx, banner.url);

        // Track the action.
        String action;
        switch (banner.getType()) {
            case 1:
                action = "banner_tap_rateme";
                break;
            case 2:
                action = "banner_tap_update";
                break;
            default:
                action = "banner_tap_other";
                break;
        }
        StatsController.getInstance().recordEvent(action);

        // If the banner is dismissible, hide it now.
        if (banner.dismissible) {
            // For dismissible banners, taking the action also dismisses them, the same as the
            // negative button does.
            listener.dismissBanner(banner);
        }
    }

    /**
     * Signal that the user has dismissed this banner.
     * @param banner banner to dismiss
     */
    public void dismiss(Banner banner) {
        // Hide the banner if it is dismissible.
        if (banner.dismissible) {
            listener.dismissBanner(banner);
        }
    }

    /*
     * The following methods can be overridden to change various aspects of the generated dialog.
     */

    public CharSequence getPositiveLabel(Banner banner) {
        switch (banner.getType()) {
            case 1:
                return TellaTo.getInstance().getString(R.string.banner_action_rateme);
            case 2:
                return TellaTo.getInstance().getString(R.string.banner_action_update);
            default:
                return TellaTo.getInstance().getString(R.string.banner_action_more_info);
        }
    }

    /**
     * Returning null tells show to leave out the negative button.
     */
    public CharSequence getNegativeLabel(Banner banner) {
        if (!banner.dismissible) {
            return null;
        }
        return TellaTo.getInstance().getString(R.string.banner_dismissal_not_now);
    }

    public CharSequence getMessage(Banner banner) {
        return banner.text;
    }
}
