package com.mivevex.tellato.settings.data;

/**
 * These params are used to update a fan's profile.
 */
public class UpdateProfileParams {
	private String mName;
	private String mBio;
	private String mLocation;
	private String mWebsiteUrl;
	private Long mImageID;
	private String mImageHash;
	private Long mBannerID;
	private Long mCustomBannerImageID;
	private String mCustomBannerImageHash;

	@SuppressWarnings("unused")
	private UpdateProfileParams() {
		// used by gson deserializer
	}

	public UpdateProfileParams(String name, String bio, String location,
							   String websiteUrl, Long imageID, String imageHash, Long bannerID,
							   Long customImageID, String customImageHash) {
		mName = name;
		mBio = bio;
		mLocation = location;
		mWebsiteUrl = websiteUrl;
		// The image is only set when both its ID and hash are given.
		if (imageID != null && imageHash != null) {
			mImageID = imageID;
			mImageHash = imageHash;
		}
		// A positive bannerID wins over a custom image. For example, bannerID 7 with a custom
		// image sends only bannerID 7.
		if (bannerID != null && bannerID > 0) {
			mBannerID = bannerID;
		} else if (customImageID != null && customImageHash != null) {
			mCustomBannerImageID = customImageID;
			mCustomBannerImageHash = customImageHash;
		} else if (bannerID != null && bannerID == 0) {
			mBannerID = Long.valueOf(0);
		}
	}

	// constructor for modifying name only
	public UpdateProfileParams(String name) {
		mName = name;
		mBio = null;
		mLocation = null;
		mWebsiteUrl = null;

		mImageID = null;
		mImageHash = null;

		mBannerID = null;
		mCustomBannerImageID = null;
		mCustomBannerImageHash = null;
	}

	// constructor for modifying image only
	public UpdateProfileParams(Long imageID, String imageHash) {
		mName = null;
		mBio = null;
		mLocation = null;
		mWebsiteUrl = null;

		// The image is only set when both its ID and hash are given.
		if (imageID != null && imageHash != null) {
			mImageID = imageID;
			mImageHash = imageHash;
		}

		mBannerID = null;
		mCustomBannerImageID = null;
		mCustomBannerImageHash = null;
	}
}
