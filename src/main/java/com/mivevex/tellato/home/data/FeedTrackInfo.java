/*
 * Holds one track's data for a feed, filled either by Gson from JSON or copied from an
 * UnownedTalreviaTrack. The annotated fields read the JSON keys "track_id", "label" and
 * "duration", and the nested StreamingUrl reads two MP3 stream URLs. Two instances are equal
 * exactly when their track ids match.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import util.ObjectUtils;
import com.mivevex.shared.util.TextUtils;

import com.google.gson.annotations.SerializedName;

public class FeedTrackInfo {
	/**
	 * Only this id takes part in equals and hashCode.
	 */
	@SerializedName("track_id")
	private long              mId;
	private int               mTrackNum;
	private String            mTitle;
	private Long              mArtId;
	private Long              mAlbumId;
	private String            mAlbumTitle;
	private long              mBandId;
	private String            mBandName;
	private Long              mLabelId;
	@SerializedName("label")
	private String            mLabelName;
	private boolean           mIsStreamable;
	@SerializedName("duration")
	private double            mDurationSeconds;
	private StreamingUrl      mStreamingUrl;
	private boolean           mIsPurchasable;
	private long[]            mMerchIds;
	private boolean           mMerchSoldOut;
	private String            mCurrency;
	private double            mPrice;
	private boolean           mIsSetPrice;

	public static class StreamingUrl {

		@SerializedName("mp3-128")
		private String mLowQuality;

		@SerializedName("mp3-v0")
		private String mHighQuality;

		/**
		 * Gson can build the object by reflection through this private constructor and then set
		 * the fields.
		 */
		private StreamingUrl() { }

		public StreamingUrl(String lowQuality, String highQuality) {
			mLowQuality = lowQuality;
			mHighQuality = highQuality;
		}

		// Falls back to the low quality stream when no high quality one is available
		public String getUrl(boolean highQuality) {
			if (highQuality && !TextUtils.isEmpty(mHighQuality)) {
				return mHighQuality;
			}

			return mLowQuality;
		}
	}

	/**
	 * Used only by Gson, which fills the fields straight from JSON.
	 */
	private FeedTrackInfo() { }

	public FeedTrackInfo(UnownedTalreviaTrack track) {
		mId = track.getID();
		mTrackNum = track.getTrackNumber();
		mTitle = track.getTitle();
		mArtId = track.getArtID();
		mAlbumId = track.getAlbumID();
		mAlbumTitle = track.getAlbumTitle();
		mBandId = track.getBandID();
		mBandName = track.getBandName();

		// The source track supplies no label, so both label fields stay null.
		mLabelId = null;
		mLabelName = null;

		mIsStreamable = track.isStreamable();
		mDurationSeconds = track.getDuration();
		// The track has a single URL, so it goes in the low slot. getUrl(true) then falls back to
		// it, since the high slot is null.
		mStreamingUrl = new StreamingUrl(track.getStreamingURL(), null);
		mIsPurchasable = track.isPurchasable();
		mMerchIds = track.getMerchIDs();
		mMerchSoldOut = track.isMerchSoldOut();
		mCurrency = track.getCurrency();
		mPrice = track.getPrice();
		mIsSetPrice = track.isSetPrice();
	}

	public long getId() {
		return mId;
	}

	public int getTrackNum() {
		return mTrackNum;
	}

	public String getTitle() {
		return mTitle;
	}

	public Long getArtId() {
		return mArtId;
	}

	public Long getAlbumId() {
		return mAlbumId;
	}

	public String getAlbumTitle() {
		return mAlbumTitle;
	}

	public long getBandId() {
		return mBandId;
	}

	public String getBandName() {
		return mBandName;
	}

	public double getDurationSeconds() {
		return mDurationSeconds;
	}

	/**
	 * The cast truncates toward zero, so 183.9996 seconds gives 183999 ms.
	 */
	public long getDurationMillis() {
		return (long) (mDurationSeconds * 1000);
	}

	public StreamingUrl getStreamingUrl() {
		return mStreamingUrl;
	}

	@Override
	public boolean equals(Object o) {
		// Other fields are ignored, so a copy with a different price or URL still counts as equal.
		return (o instanceof FeedTrackInfo) && (((FeedTrackInfo) o).getId() == getId());
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashAll(getClass(), getId());
	}
}
