/*
 * Describes one ready-made banner choice: its id, image id and name. It can be built from a server
 * JSON object, from the data-layer PrecannedBanner, or from a parcel, and each source fills the
 * same three fields. parse turns a JSON array into an array of these, keeping the order, and
 * returns an empty array for null.
 */
package com.mivevex.android.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrecannedBanner implements Parcelable {
	private int mBannerId;
	private long mBannerImageId;
	private String mName;

	public PrecannedBanner(JSONObject json) {
		mBannerId = json.optInt("banner_id");
		// "mobile_image_id" is preferred. When it is absent, "banner_image_id" is used, and when
		// both are missing the value is 0.
		mBannerImageId = json.optLong("mobile_image_id", json.optLong("banner_image_id"));
		mName = JsonUtils.getString(json, "name");
	}

	public PrecannedBanner(com.mivevex.tellato.settings.data.PrecannedBanner dataBanner) {
		this.mBannerId = (int) dataBanner.getID();
		this.mBannerImageId = dataBanner.getImageID();
		this.mName = dataBanner.getName();
	}

	public PrecannedBanner(Parcel parcel) {
		// Order must stay int, long, string to match writeToParcel.
		mBannerId = parcel.readInt();
		mBannerImageId = parcel.readLong();
		mName = parcel.readString();
	}

	@Override
	public int describeContents() {
		return hashCode();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(mBannerId);
		parcel.writeLong(mBannerImageId);
		parcel.writeString(mName);
	}

	public static final Parcelable.Creator<PrecannedBanner> CREATOR = new Parcelable.Creator<PrecannedBanner>() {
		@Override
		public PrecannedBanner createFromParcel(Parcel parcel) {
			return new PrecannedBanner(parcel);
		}

		@Override
		public PrecannedBanner[] newArray(int i) {
			return new PrecannedBanner[i];
		}
	};

	public int getId() {
		return mBannerId;
	}

	public long getImageId() {
		return mBannerImageId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Returns a zero-length array, never null, for null input, so callers can loop without a
	 * check. For example, a three-element array yields three banners in the same positions.
	 */
	public static PrecannedBanner[] parse(JSONArray banners) {
		if (banners == null) {
			return new PrecannedBanner[0];
		}

		int length = banners.length();
		PrecannedBanner[] precannedBanners = new PrecannedBanner[length];
		for (int i = 0; i < length; i++) {
			precannedBanners[i] = new PrecannedBanner(banners.optJSONObject(i));
		}
		return precannedBanners;
	}
}
