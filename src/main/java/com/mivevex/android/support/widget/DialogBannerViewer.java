/*
 * Shows a banner as an alert dialog over the app's root activity. The positive button opens the
 * banner's URL, and a negative button appears only for dismissible banners and asks the
 * SupportController to dismiss it. The activity is held through a weak reference set at show time,
 * so if it is gone when the button is tapped, the act handler only logs. Acting records a tap
 * statistic chosen by banner type, and it also dismisses the banner when the banner is
 * dismissible.
 */
package com.mivevex.android.support.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.support.SupportController;
import com.mivevex.android.support.model.Banner;
import api.Controllers;
import app.stats.StatsController;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

public class DialogBannerViewer implements BannerViewer {

	private WeakReference<Context> mContext;
	private SupportController mController;

	@Override
	public void init(SupportController controller) {
		mController = controller;
		// Starts with an empty reference, so a call to actOnBanner before any showBanner logs a
		// warning instead of throwing.
		mContext = new WeakReference<>(null);
	}

	@Override
	public void showBanner(final Banner banner) {
		// banners of type 1 are not shown as a dialog
		if (banner.getType() == 1) {
			return;
		}
		Activity a = TellaTo.getInstance().getRootActivity();
		if (a == null) {
			BCLog.UI_LOG.warn("Can not display a banner when there is no current activity.");
			return;
		}
		// Held weakly so a pending dialog callback does not keep the activity alive; actOnBanner
		// reads it back when the button is tapped.
		mContext = new WeakReference<>((Context) a);
		AlertDialog.Builder builder = new AlertDialog.Builder(a, R.style.DialogTheme);
		builder.setMessage(getBannerMessageText(banner));
		builder.setPositiveButton(getBannerActOptionText(banner), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				actOnBanner(banner);
			}
		});
		CharSequence dismissText = getBannerDismissOptionText(banner);
		// Non-dismissible banners get no negative button, which leaves only the act button.
		if (dismissText != null) {
			builder.setNegativeButton(dismissText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissBanner(banner);
				}
			});
		}
		builder.show();
	}

	@Override
	public void actOnBanner(Banner banner) {
		Context c = mContext.get();
		if (c == null) {
			BCLog.UI_LOG.warn("Lost context before we could launch the action for banner:", banner);
		} else {
			Controllers.getViewUtils().openUrl(c, banner.url);
			String stat;
			// Type 1 maps to the rate-me stat, type 2 to the update stat and any other type to the
			// generic stat; getBannerActOptionText uses the same type split to pick the button
			// label.
			switch (banner.getType()) {
				case 1:
					stat = "banner_tap_rateme";
					break;

				case 2:
					stat = "banner_tap_update";
					break;

				default:
					stat = "banner_tap_other";
					break;
			}
			StatsController.getInstance().recordEvent(stat);
			// Acting on a dismissible banner also asks the controller to dismiss it.
			if (banner.dismissible) {
				mController.dismissBanner(banner);
			}
		}
	}

	@Override
	public void dismissBanner(Banner banner) {
		if (banner.dismissible) {
			mController.dismissBanner(banner);
		}
	}

	@NonNull
	@Override
	public CharSequence getBannerMessageText(Banner banner) {
		return banner.text;
	}

	@Nullable
	@Override
	public CharSequence getBannerDismissOptionText(Banner banner) {
		return !banner.dismissible
			? null
			: TellaTo.getInstance().getString(R.string.banner_dismissal_not_now);
	}

	@NonNull
	@Override
	public CharSequence getBannerActOptionText(Banner banner) {
		String actText;
		switch (banner.getType()) {
			case 1:
				actText = TellaTo.getInstance().getString(R.string.banner_action_rateme);
				break;

			case 2:
				actText = TellaTo.getInstance().getString(R.string.banner_action_update);
				break;

			default:
				actText = TellaTo.getInstance().getString(R.string.banner_action_more_info);
				break;
		}
		return actText;
	}

}
