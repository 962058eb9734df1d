/*
 * Wraps one Banner, stored as given and returned unchanged by getBanner.
 */
package com.mivevex.android.support.event;

import com.mivevex.android.support.model.Banner;

public class BannerEvent {

	private Banner mBanner;

	public BannerEvent(Banner b) {
		mBanner = b;
	}

	public Banner getBanner() {
		return mBanner;
	}

}
