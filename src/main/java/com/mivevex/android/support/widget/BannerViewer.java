/*
 * Defines a banner presenter. It is initialised with a SupportController, then shows banners,
 * handles the act or dismiss choice, and supplies the message and button labels; the dismiss label
 * may be null.
 */
package com.mivevex.android.support.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.support.SupportController;
import com.mivevex.android.support.model.Banner;

public interface BannerViewer {
	void init(SupportController controller);
	void showBanner(Banner banner);

	void actOnBanner(Banner banner);
	void dismissBanner(Banner banner);

	@NonNull CharSequence getBannerMessageText(Banner banner);
	@Nullable CharSequence getBannerDismissOptionText(Banner banner);
	@NonNull CharSequence getBannerActOptionText(Banner banner);
}
