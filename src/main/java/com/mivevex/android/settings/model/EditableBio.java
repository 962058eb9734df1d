/*
 * Holds a user's pending profile edits — name, bio, website, location, profile image and banner —
 * and carries them between components as a Parcelable. The text setters store empty text as null.
 * The image and banner setters drop upload responses that would no longer match the new choice. A
 * banner is either picked by id, which sets the precanned identifier to -1, or taken from a
 * precanned entry through setPrecannedBannerId. The parcel constructor reads each field in exactly
 * the order writeToParcel writes it.
 */
package com.mivevex.android.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivevex.android.shared.location.LocationItem;
import com.mivevex.android.upload.model.BitmapUploadResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import util.StringUtils;

public class EditableBio implements Parcelable {
	/**
	 * Marks ints meant to hold one of the three BANNER_ALIGN constants. With SOURCE retention it
	 * exists only for tooling and is not kept in compiled classes.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface BannerAlignment {}
	public static final int BANNER_ALIGN_LEFT = 0;
	public static final int BANNER_ALIGN_CENTER = 1;
	public static final int BANNER_ALIGN_RIGHT = 2;

	private String mName;
	private String mBio;
	private String mWebsite;
	private LocationItem mLocation;

	private long mImageId;
	private long mBannerId;
	private int mBannerImageAlign;
	private MakeImageResponse mImageUploadResponse = null;
	private MakeImageResponse mBannerUploadResponse = null;
	private String mImageStoragePath = null;
	private String mBannerStoragePath = null;
	/**
	 * -1 is the value used when no precanned banner is chosen; setBannerId resets to it.
	 */
	private long mPrecannedBannerIdentifier = -1;

	public EditableBio() {}
	/**
	 * Field order must match writeToParcel exactly, so a new field has to be added at the same
	 * position in both methods.
	 */
	public EditableBio(Parcel parcel) {
		mName = parcel.readString();
		mBio = parcel.readString();
		mWebsite = parcel.readString();
		mLocation = parcel.readParcelable(LocationItem.class.getClassLoader());
		mImageId = parcel.readLong();
		mBannerId = parcel.readLong();
		mBannerImageAlign = parcel.readInt();
		mImageUploadResponse = parcel.readParcelable(BitmapUploadResponse.class.getClassLoader());
		mBannerUploadResponse = parcel.readParcelable(BitmapUploadResponse.class.getClassLoader());
		mImageStoragePath = parcel.readString();
		mBannerStoragePath = parcel.readString();
		mPrecannedBannerIdentifier = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return hashCode();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(mName);
		parcel.writeString(mBio);
		parcel.writeString(mWebsite);
		parcel.writeParcelable(mLocation, i);
		parcel.writeLong(mImageId);
		parcel.writeLong(mBannerId);
		parcel.writeInt(mBannerImageAlign);
		parcel.writeParcelable(mImageUploadResponse, i);
		parcel.writeParcelable(mBannerUploadResponse, i);
		parcel.writeString(mImageStoragePath);
		parcel.writeString(mBannerStoragePath);
		parcel.writeLong(mPrecannedBannerIdentifier);
	}

	public static final Creator<EditableBio> CREATOR = new Creator<EditableBio>() {
		@Override
		public EditableBio createFromParcel(Parcel parcel) {
			return new EditableBio(parcel);
		}

		@Override
		public EditableBio[] newArray(int i) {
			return new EditableBio[i];
		}
	};

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		// Text that StringUtils.isEmpty reports as empty is stored as null. The website and bio
		// setters below follow the same rule.
		if (StringUtils.isEmpty(name)) {
			mName = null;
		} else {
			mName = name;
		}
	}

	public String getBio() {
		return mBio;
	}

	public void setBio(String bio) {
		if (StringUtils.isEmpty(bio)) {
			mBio = null;
		} else {
			mBio = bio;
		}
	}

	public String getWebsite() {
		return mWebsite;
	}

	public void setWebsite(String website) {
		if (StringUtils.isEmpty(website)) {
			mWebsite = null;
		} else {
			mWebsite = website;
		}
	}

	public LocationItem getLocation() {
		return mLocation;
	}

	public void setLocation(LocationItem location) {
		mLocation = location;
	}

	public long getImageId() {
		return mImageId;
	}

	public void setImageId(long imageId) {
		// A new image id makes any earlier upload response stale, so it is discarded. The storage
		// path is kept.
		mImageId = imageId;
		mImageUploadResponse = null;
	}

	public long getBannerId() {
		return mBannerId;
	}

	/**
	 * Choosing a banner by id leaves precanned mode and drops the banner upload response, but
	 * keeps mBannerStoragePath.
	 */
	public void setBannerId(long bannerId) {
		mBannerId = bannerId;
		mPrecannedBannerIdentifier = -1;
		mBannerUploadResponse = null;
	}

	public @BannerAlignment int getBannerImageAlign() {
		return mBannerImageAlign;
	}

	public void setBannerImageAlign(@BannerAlignment int bannerImageAlign) {
		mBannerImageAlign = bannerImageAlign;
	}

	public MakeImageResponse getImageUploadResponse() {
		return mImageUploadResponse;
	}

	public void setImageUploadResponse(MakeImageResponse imageUploadResponse) {
		mImageUploadResponse = imageUploadResponse;
	}

	public MakeImageResponse getBannerUploadResponse() {
		return mBannerUploadResponse;
	}

	public void setBannerUploadResponse(MakeImageResponse bannerUploadResponse) {
		mBannerUploadResponse = bannerUploadResponse;
	}

	public String getImageStoragePath() {
		return mImageStoragePath;
	}

	public void setImageStoragePath(String imageStoragePath) {
		mImageStoragePath = imageStoragePath;
	}

	public String getBannerImageStoragePath() {
		return mBannerStoragePath;
	}

	public void setBannerImageStoragePath(String bannerStoragePath)	{
		this.mBannerStoragePath = bannerStoragePath;
	}

	public long getPrecannedBannerIdentifier() {
		return mPrecannedBannerIdentifier;
	}

	/**
	 * The first argument is the precanned identifier and the second is the banner id. The
	 * parameter shadows the field, hence the this. qualifiers. Both the banner upload response and
	 * the banner storage path are cleared.
	 */
	public void setPrecannedBannerId(long mPrecannedBannerIdentifier, long bannerId) {
		this.mPrecannedBannerIdentifier = mPrecannedBannerIdentifier;
		this.mBannerId = bannerId;
		this.mBannerUploadResponse = null;
		this.mBannerStoragePath = null;
	}
}
