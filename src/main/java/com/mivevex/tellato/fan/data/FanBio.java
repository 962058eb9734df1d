/*
 * Holds a fan's profile: identity, images, bio text, links, and the counts of followers, following
 * and collection items. Most accessors return stored values, but a few derive their results. The
 * display name falls back to the username, the image is hidden for montage images, and the
 * displayed following count adds followed genres. The following flag is the only value with a
 * setter.
 */
package com.mivevex.tellato.fan.data;

import com.mivevex.shared.image.ImageId;

import app.download.ErrorResponse;

import util.StringUtils;

// describes a full fan bio
public class FanBio extends ErrorResponse {
	private long id;
	private String name;
	private String username;
	private ImageId imageID;
	private ImageId bannerImageID;
	private ImageId headerImageID;
	private boolean headerImageIsCustom;
    private String bio;
	private String location;
	private String websiteUrl;
	private int followersCount;
	private int followingCount;
	private boolean isFollowing;
	private int itemsInCommon;
	private boolean isMontageImage;
	private int headerImageAlign;
	private boolean wishlistPrivate;
	private int publicPlaylistCount;
	private int collectionSize;
	private int wishlistSize;
	private int favGenreID;
	private String favGenreName;
	private int followingGenresCount;
	
	public FanBio() {
	}

	public ImageId getBannerImageID() {
		return bannerImageID;
	}

	public String getBio() {
		return bio;
	}

	public int getCollectionSize() {
		return collectionSize;
	}

	public String getDisplayName() {
		// A name that is null or only whitespace, such as "  ", yields the username instead, and
		// the username itself may still be null.
		if (name == null || name.trim().isEmpty()) {
			return username;
		} else {
			return name;
		}
	}

	public int getFavGenreID() {
		return favGenreID;
	}

	public String getFavGenreName() {
		return favGenreName;
	}
	
	public int getFollowersCount() {
		return followersCount;
	}

	public int getFollowingCount() {
		return followingCount;
	}
	
	public int getFollowingDisplayCount() {
		// Adds followed fans and followed genres, so 10 fans and 3 genres give 13.
		return followingCount + followingGenresCount;
	}
	
	public int getFollowingGenresCount() {
		return followingGenresCount;
	}

	public int getHeaderImageAlign() {
		return headerImageAlign;
	}

	public ImageId getHeaderImageID() {
		return headerImageID;
	}
	
	public long getID() {
		return id;
	}

	public ImageId getImageID() {
		// A montage image yields null, so callers see no image. FanFollow copies this result, so a
		// follow built from such a bio has no image either.
		if (isMontageImage) {
			return null;
		}
		return imageID;
	}

	public int getItemsInCommon() {
		return itemsInCommon;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public int getPublicPlaylistCount() {
		return publicPlaylistCount;
	}

	public String getUsername() {
		return username;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public int getWishlistSize() {
		return wishlistSize;
	}

	public boolean hasBio() {
		// StringUtils.isEmpty decides whether a bio is present, and hasLocation and hasWebsite
		// work the same way.
		return !StringUtils.isEmpty(bio);
	}

	public boolean hasLocation() {
		return !StringUtils.isEmpty(location);
	}

	public boolean hasWebsite() {
		return !StringUtils.isEmpty(websiteUrl);
	}
	
	public boolean isFollowing() {
		return isFollowing;
	}

	public boolean isHeaderImageCustom() {
		return headerImageIsCustom;
	}

	public boolean isWishlistPrivate() {
		return wishlistPrivate;
	}

	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}
}
