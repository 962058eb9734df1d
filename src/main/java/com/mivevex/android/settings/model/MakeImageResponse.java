/*
 * Carries the image id and hash returned for an uploaded image and is Parcelable so EditableBio
 * can hold it. Only these two fields go into the parcel, in the same order they are read back, so
 * nothing held by ErrorResponse survives parcelling.
 */
package com.mivevex.android.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.download.ErrorResponse;

/**
 * Contains the server's response to an image upload.
 */
public class MakeImageResponse extends ErrorResponse implements Parcelable {
	private long mImageId;
	private String mImageHash;

	public static final Parcelable.Creator<MakeImageResponse> CREATOR = new Parcelable.Creator<MakeImageResponse>() {
		@Override
		public MakeImageResponse createFromParcel(Parcel parcel) {
			return new MakeImageResponse(parcel);
		}

		@Override
		public MakeImageResponse[] newArray(int size) {
			return new MakeImageResponse[size];
		}
	};

	/**
	 * Leaves the id at 0 and the hash null.
	 */
	public MakeImageResponse() {
	}

	public MakeImageResponse(long imageId, String imageHash) {
		super();
		this.mImageId = imageId;
		this.mImageHash = imageHash;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(mImageId);
		parcel.writeString(mImageHash);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Constructor for Parcelable.
	 * @param parcel parcel
	 */
	public MakeImageResponse(Parcel parcel) {
		// Reads in the order writeToParcel writes, long before string.
		mImageId = parcel.readLong();
		mImageHash = parcel.readString();
	}

	/**
	 * Returns the image id.
	 */
	public long getImageId() {
		return mImageId;
	}

	/**
	 * Returns the image hash.
	 */
	public String getImageHash() {
		return mImageHash;
	}
}
